/*
 * Singleton that buffers analytics events as JSON objects and posts them in batches through
 * JSONHTTPClient. logStatistic appends each event to the last list of statisticsLogStack. Every 60
 * seconds after init, sendStatisticsToServer seals that list by pushing a fresh one. It then
 * either posts the sealed batch on the HTTP handler thread or, when offline with
 * offlineCapability, appends it line by line to offlineLogs.txt. Once the network is back, that
 * offline file is read and sent before newer batches. backupStatisticsLogToFile serializes the
 * whole stack to logs.txt and restoreStatisticsLogFromFile merges it back. init must run before
 * sending, and all stack access locks on EventLogger.class.
 */
package com.galreto.android.titans;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {

	private static final String TAG = "EventLogger";
	/**
	 * Measured in seconds; it is used both as the initial delay and as the period of the scheduled
	 * send.
	 */
	private static final int STATISTIC_SEND_INTERVAL = 60;
	private static final String LOGS_PATH = "logs.txt";
	private static final String OFFLINE_LOGS_PATH = "offlineLogs.txt";

    /**
     * Cap on the newest list's size; above it, batches that failed to send are dropped instead of
     * merged back.
     */
    private static final int MAX_LOG_QUEUE = 10000;
    
    /**
     * When null, performSendToServer sends nothing and sendStatisticsToServer always takes the
     * newest-batch branch.
     */
    public static String serverBaseURL;
	public static String serverPathURL;
	public static String userID = null;
	public static HashMap<String, String> contextData = null;
	/**
	 * When true, sending is skipped until userID is set, and from then on user_id is stamped onto
	 * every log just before it is posted.
	 */
	public static boolean waitUntilUserIDPresent = false;
	public static boolean shouldLogStatistics = true;
    /**
     * When true and the network is down, sealed batches go to the offline file instead of over
     * HTTP.
     */
    public static boolean offlineCapability = true;
    
	private static EventLogger instance = new EventLogger();

	private JSONHTTPClient httpClient = null;
	private HandlerThread httpClientThread = null;
	private Handler httpClientHandler = null;
	
	private ScheduledExecutorService scheduleTaskExecutor = null;

	/**
	 * The last list receives new events, while earlier lists are sealed batches still awaiting a
	 * server reply. The raw outer type lets the same structure carry lists of strings for backup.
	 */
	private ArrayList<ArrayList> statisticsLogStack = new ArrayList<ArrayList>();

	public static EventLogger getInstance() { return instance; }

	private EventLogger() {
		// Seeding one list lets logStatistic call get(size - 1) before any send has happened.
		statisticsLogStack.add(new ArrayList<JSONObject>());
	}

	/**
	 * Creates the handler thread and the client that performSendToServer posts through, then
	 * schedules the first send 60 s from now and repeats it every 60 s.
	 */
	public void init() {
		httpClientThread = new HandlerThread("httpHandlerThread");
		httpClientThread.start();
		httpClientHandler = new Handler(httpClientThread.getLooper());
		httpClient = new JSONHTTPClient(serverBaseURL);

		scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				sendStatisticsToServer();
			}
		}, STATISTIC_SEND_INTERVAL, STATISTIC_SEND_INTERVAL, TimeUnit.SECONDS);
	}

	/**
	 * Each event gets its name, a type, a fresh UUID, source "native", its data map, optional user
	 * and context data, and a UTC timestamp.
	 */
	public void logStatistic(String statisticKey, String statisticType, HashMap<String, String> statisticData) {
		Utils.log(TAG, "Logging statistic with key: " + statisticKey);
		
		if (shouldLogStatistics) {
			if (statisticType == null) { statisticType = "none_specified"; }
			
			// Create json dictionary
			JSONObject mutableDict = new JSONObject();
	
			try {
				// Basic data which will always exist
				mutableDict.put("event_name", statisticKey);
				mutableDict.put("event_type", statisticType);
				mutableDict.put("event_uuid", UUID.randomUUID().toString());
				mutableDict.put("source", "native");
	
				JSONObject eventData;
				if (statisticData != null) {
					eventData = new JSONObject(statisticData);
				} else {
					eventData = new JSONObject();
				}
				mutableDict.put("event_data", eventData);
	
				if (userID != null) { mutableDict.put("user_id", userID); }
				if (contextData != null) { mutableDict.put("context_data", new JSONObject(contextData)); }
	
				// The current date/time
				Date date = new Date();
				// Formats the time to the second in UTC and appends a literal Z.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				mutableDict.put("event_time", formatter.format(date));
	
			} catch (JSONException e) {
				// On a JSON error the partly filled object is still queued below.
				Utils.log("EventLogger", "Error while serializing event data to JSONObject.");
				Utils.logCrashlytics(e);
			}
	
			// This is the same lock that the sender and the HTTP callbacks take.
			synchronized (EventLogger.class) {
				ArrayList<JSONObject> lastArray = statisticsLogStack.get(statisticsLogStack.size() - 1);
				lastArray.add(mutableDict);
			}
		}
	}
	
	/**
	 * The batch sealed by the send stays in the stack until the server replies, so the backup
	 * written right after still includes it.
	 */
	public void sendStatisticsToServerAndBackup() {
		sendStatisticsToServer();
		backupStatisticsLogToFile();
	}
	
	/**
	 * logs.txt holds a list of lists of JSON strings. All of them are parsed and flattened into
	 * the newest list, then a send is triggered and the file is deleted. A missing or unreadable
	 * file is only logged.
	 */
	public void restoreStatisticsLogFromFile() {
		Utils.log(TAG, "Restoring statistics log from file.");
		ArrayList<ArrayList> retrievedLogs = null;
		FileInputStream fis = null;

		try {
			Context context = App.get().getApplicationContext();
			fis = context.openFileInput(LOGS_PATH);
			ObjectInputStream ois = new ObjectInputStream(fis);
			retrievedLogs = (ArrayList) ois.readObject();
			ois.close();
			fis.close();
		}
		catch (Exception e) {
			Utils.log("EventLogger", "Error while restoring logs from file: " + e.getMessage());
		}
		finally {
			try { if (fis != null) fis.close(); } catch (IOException e) { }
		}

		if (retrievedLogs != null) {
			synchronized (EventLogger.class) {
				ArrayList<JSONObject> lastArray = statisticsLogStack.get(statisticsLogStack.size() - 1);
				for (ArrayList<String> array : retrievedLogs) {
					ArrayList<JSONObject> statsToAdd = new ArrayList<JSONObject>();
					
					Iterator it = array.iterator();
					while (it.hasNext()) {
						String jsonStatisticString = (String) it.next();
						try {
							JSONObject json = new JSONObject(jsonStatisticString);
							statsToAdd.add(json);
						} catch (JSONException e) {
							// An entry that fails to parse is dropped while the rest are kept.
							Utils.log("EventLogger", "Failed to restore JSONObjects from string during restoreStatisticsLogFromFile.");
						}
					}
					lastArray.addAll(statsToAdd);
				}
			}
			// Not a fan of doing this here, but okay
			sendStatisticsToServer();

			// The file is deleted only after a successful read; from then on the events exist only
			// in memory.
			Context context = App.get().getApplicationContext();
			if (context.deleteFile(LOGS_PATH)) { Utils.log("EventLogger", "Successfully deleted logs.txt file."); }
		}
	}

	/**
	 * Stops the periodic send only; the HTTP handler thread keeps running.
	 */
	public void cleanup() {
		if (scheduleTaskExecutor != null) {
			scheduleTaskExecutor.shutdown();
			scheduleTaskExecutor.shutdownNow();
			scheduleTaskExecutor = null;
		}
	}

	private void sendStatisticsToServer() {
		Utils.log(TAG, "Sending statistics to server.");
		synchronized (EventLogger.class) {
			// Nothing is sent while a user id is required but still unset.
			if (!waitUntilUserIDPresent || userID != null) {

				File offlineLogFile = new File(App.get().getFilesDir(), OFFLINE_LOGS_PATH);
				// Offline mode (no network with offlineCapability), no offline file or no server URL
				// yet means the newest batch is handled now. If an offline file exists and the network is up,
				// the file goes first and the newest batch waits for a later tick.
				if ((!NetworkStatusCentre.isNetworkAvailable() && offlineCapability) || !offlineLogFile.exists() || serverBaseURL == null) {
					ArrayList<JSONObject> currentArray = (ArrayList) statisticsLogStack.get(statisticsLogStack.size() - 1);
					int size = currentArray.size();

					// Returning before pushing a new list keeps empty sealed lists from piling up.
					if (size == 0) { return; }

					// Sealing the batch: events logged from here on go to the new list.
					statisticsLogStack.add(new ArrayList<JSONObject>());

					if (!NetworkStatusCentre.isNetworkAvailable() && offlineCapability) {
						// Offline events live only in the file from here; parseOfflineLogsFromFile
						// deletes that file when it reads it. A failed write keeps the batch here.
						if (appendLogsToOfflineFile(currentArray)) { statisticsLogStack.remove(currentArray); }
					}
					else {
						// Online: the batch stays in the stack until onSuccess removes it.
						performSendToServer(currentArray);
					}

				}
				else {
					Utils.log(TAG, "Found an offline log file. Attempting to send.");
					// Reading the offline file also deletes it. Its events were never in the
					// stack, so they are sent with removeLogs false, and on failure they are
					// merged into the newest list.
					ArrayList<JSONObject> offlineLogs = parseOfflineLogsFromFile();
					if (offlineLogs.size() > 0) { performSendToServer(offlineLogs, false); }
				}

			}
		}
	}

	/**
	 * Overload for batches held in the stack, which should be removed on success.
	 */
	private void performSendToServer(final ArrayList<JSONObject> logs) {
		performSendToServer(logs, true);
	}

	private void performSendToServer(final ArrayList<JSONObject> logs, final boolean removeLogs) {
		// Returns without touching the stack, so a sealed batch stays there until a later backup
		// or send.
		if (serverBaseURL == null) {
			Utils.log(TAG, "Warning: EventLogger's serverBaseURL is not set. No logs were sent.");
			return;
		}

		ArrayList<JSONObject> sendArray = logs;
		// addUserIDToLogs sets user_id on the same JSONObjects in place and returns a new list of
		// them.
		if (waitUntilUserIDPresent && userID != null) { sendArray = addUserIDToLogs(logs); }
		
		int size = logs.size();
		if (size > 0) {

			JSONArray jsonArray = new JSONArray(sendArray);
			
			try {
				JSONObject mutableDict = new JSONObject();
				mutableDict.put("logs", jsonArray);

				// The request is posted to the HTTP handler thread so this does not block and
				// the EventLogger's sendStatisticsToServer is ready to accept
				// additional statistics.
	            final String payload = mutableDict.toString();
				httpClientHandler.post(new Runnable() {
					public void run() {
				        httpClient.post(serverPathURL, payload, new AsyncHttpResponseHandler() {
				            @Override
				            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			            		synchronized (EventLogger.class) {
			            			// Success drops the sealed batch; offline-file batches were
			            			// never in the stack, so nothing is removed for them.
			            			if (removeLogs) { statisticsLogStack.remove(logs); }
				            	}				            	
				            }

				            @Override
				            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				                String errorMessage = "Unknown Error";
				                if (e != null) {
				                	errorMessage = e.getMessage();
				                }
				                Utils.log(TAG, "performSendToServer failed with status code: " + statusCode + " and message: " + errorMessage);
								int size;
				                synchronized (EventLogger.class) {
				                	// On failure the batch is merged into the newest list so the
				                	// next tick resends it. If that list already holds 10000
				                	// events, the batch of, say, 50 is discarded instead, and a
				                	// log_queue_exceeded event records "10000".
				                	ArrayList<JSONObject> currentArray = (ArrayList) statisticsLogStack.get(statisticsLogStack.size() - 1);
				                	size = currentArray.size();
				                	if (size < MAX_LOG_QUEUE) { currentArray.addAll(logs); }
					                if (removeLogs) { statisticsLogStack.remove(logs); }
				                }
				                if (size >= MAX_LOG_QUEUE) {
				                	HashMap<String, String> logSizeDict = new HashMap<String, String>();
				                	logSizeDict.put("count", Integer.toString(size));
				                	// Called outside the lock, since logStatistic takes the lock
				                	// itself.
				                	logStatistic("log_queue_exceeded", "log_failsafe", logSizeDict);
				                }
				            }

				        });
					}
				});

			} catch (Exception e) {
				Utils.log(TAG, "Error while sending logs to server: " + e);
				e.printStackTrace();
				Utils.logCrashlytics(e);
			}
			
		}		
	}
	
	/**
	 * Each JSONObject is converted to a string first, so the ObjectOutputStream writes only
	 * ArrayLists of Strings. MODE_PRIVATE replaces any earlier logs.txt.
	 */
	private void backupStatisticsLogToFile() {
		Utils.log(TAG, "Backing up statistics log to file.");
		FileOutputStream fos = null;
		try {
			Context context = App.get().getApplicationContext();
			fos = context.openFileOutput(LOGS_PATH, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			synchronized (EventLogger.class) {
				ArrayList<ArrayList> allCurrentlyUnsent = new ArrayList<ArrayList>();
				
				for (ArrayList<JSONObject> array : statisticsLogStack) {
					ArrayList<String> allCurrentlyUnsentForArray = new ArrayList<String>();
					for (JSONObject json : array) {
						String jsonString = json.toString();
						allCurrentlyUnsentForArray.add(jsonString);
					}
					allCurrentlyUnsent.add(allCurrentlyUnsentForArray);
				}
				// The lock is held through the write, so the stack cannot change while it is being
				// copied and written.
				os.writeObject(allCurrentlyUnsent);
				os.close();
			}
		} catch (Exception e) {
			Utils.log(TAG, "Error while writing logs out to file: " + e);
			e.printStackTrace();
			Utils.logCrashlytics(e);
		} finally {
			try { if (fos != null) fos.close(); } catch (IOException e) { }
		}
	}

	/**
	 * One JSON object per line. A bad line is skipped; the file is deleted once it is read through.
	 */
	private ArrayList<JSONObject> parseOfflineLogsFromFile() {
		// A missing file is logged and yields an empty list, which the caller then skips.
		ArrayList<JSONObject> logs = new ArrayList<JSONObject>();
		Utils.log(TAG, "Parsing offline logs from file.");
		FileInputStream fis = null;

		try {
			Context context = App.get().getApplicationContext();
			fis = context.openFileInput(OFFLINE_LOGS_PATH);

			BufferedReader reader = new BufferedReader(new FileReader(fis.getFD()));
			String line = null;

			while ((line = reader.readLine()) != null) {
				try {
					JSONObject json = new JSONObject(line);
					logs.add(json);
				} catch (JSONException e) {
					Utils.log(TAG, "Skipping an offline log line that fails to parse.");
				}
			}

			// Cleanup
			reader.close();
			fis.close();
			// The file is deleted even if some lines were skipped, so those lines are lost.
			context.deleteFile(OFFLINE_LOGS_PATH);

		} catch (Exception e) {
			Utils.log(TAG, "Error while parsing offline logs from file: " + e);
			e.printStackTrace();		
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException e) { }
		}
		return logs;
	}

	/**
	 * Append mode lets repeated offline ticks add to one file. The method returns false on any
	 * failure, and the caller then keeps the batch in the stack.
	 */
	private boolean appendLogsToOfflineFile(ArrayList<JSONObject> logs) {	
		Utils.log(TAG, "Appending logs to offline file.");
		FileOutputStream fos = null;
		try {
			Context context = App.get().getApplicationContext();
			fos = context.openFileOutput(OFFLINE_LOGS_PATH, Context.MODE_APPEND);
			OutputStreamWriter writer = new OutputStreamWriter( fos );

			// Each object ends with the platform line separator, and readLine in
			// parseOfflineLogsFromFile splits on it.
			String linePrefix = System.getProperty("line.separator");
			for (JSONObject json : logs) {
				writer.append(json.toString());
				writer.append(linePrefix);
			}
			writer.flush();

			// Cleanup
			writer.close();
			fos.close();
			return true;
		} catch (Exception e) {
			Utils.log(TAG, "Error while writing logs out to offline file: " + e);
			e.printStackTrace();
			Utils.logCrashlytics(e);
			return false;
		} finally {
			try { if (fos != null) fos.close(); } catch (IOException e) { }
		}
	}

	/**
	 * The objects are shared with the stack's list, so user_id stays on them if a failed batch is
	 * merged back.
	 */
	private ArrayList<JSONObject> addUserIDToLogs(ArrayList<JSONObject> logs) {
		Utils.log(TAG, "Adding user id: " + userID + " to logs.");
		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		
		synchronized (EventLogger.class) {
			Iterator it = logs.iterator();
			while (it.hasNext()) {
				JSONObject current = (JSONObject) it.next();
				try {
					current.put("user_id", userID);
					result.add(current);
				} catch (JSONException e) {
					Utils.log(TAG, "Error while adding user_id to logs.");
					Utils.logCrashlytics(e);
				}
			}
		}
		return result;
	}
	
}

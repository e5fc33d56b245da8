package com.galreto.android.titans;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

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
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class to handle logging statistics to and from the native server.
 *
 */
public class EventLogger {

    // The file into which the statistics log stack gets backed up
    private static final String LOGS_PATH = "logs.txt";

    // The file into which logs get written (if the device is completely offline)
    private static final String OFFLINE_LOGS_PATH = "offlineLogs.txt";

    /**
     * Limit on the open batch when failed logs are merged back into it. At or above this size, the
     * failed logs are dropped and a single log_queue_exceeded event is recorded instead.
     */
    private static final int MAX_LOG_QUEUE = 10000;

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    // Interval in seconds between scheduled sends
    private static final int STATISTIC_SEND_INTERVAL = 60;

    private final static String TAG = "EventLogger";

    private static EventLogger instance = new EventLogger();

    private ScheduledExecutorService scheduleTaskExecutor = null;
    private Thread scheduledLogThread = null;

    // Thread handler for the UI thread
    private Handler mainHandler = null;

    // Reference to the base URL of the server
    public static String serverBaseURL = null;
    public static String serverPathURL = null;

    // OkHttp object for making http requests
    private OkHttpClient httpClient = null;

    // The user's ID to be logged on all requests
    public static String userID = null;

    // Any additional data that should be logged on each request
    public static HashMap<String, String> contextData = null;

    // Some game servers may require a unique id to be passed with
    // all requests. This boolean indicates whether logging should
    // be paused until that id returns from the server.
    public static boolean waitUntilUserIDPresent = false;

    // A boolean indicating whether native statistics should be logged to the server
    public static boolean shouldLogStatistics = true;

    // A boolean indicating whether logging should be handled offline
    public static boolean offlineCapability = true;

    /**
     * Batches of pending events. The last element is always the open batch that receives new
     * events. Earlier elements are batches already handed to a send and not yet confirmed. The
     * constructor guarantees the list is never empty, and every access holds the EventLogger.class
     * lock.
     */
    private ArrayList<ArrayList> statisticsLogStack = new ArrayList<>();

    private EventLogger() {
        // Initialize an empty stack. Keep the last element open (first function call opens it).
        statisticsLogStack.add(new ArrayList());
    }

    public static EventLogger getInstance() {
        return instance;
    }

    /**
     * Initialize the event logger. Must be called before using
     */
    public void init() {
        // Get the Looper instance for the the UI thread
        mainHandler = new Handler(Looper.getMainLooper());
        // Init the OkHttpClient for making http requests
        httpClient = new OkHttpClient();

        startLogScheduler();
    }

    /**
     * Does nothing while an executor already exists, so repeated init() calls do not stack
     * schedules. The first send happens 60 seconds after start, then every 60 seconds.
     */
    public void startLogScheduler() {
        if (scheduleTaskExecutor == null) {

            scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
            // This Thread is never started; the executor calls run() on its own worker.
            // isInterrupted() reads this object's flag, which only cleanup() sets.
            scheduledLogThread = new Thread(){
                @Override
                public void run() {
                    // In case cleanup() was called while waiting for the next run
                    if (!isInterrupted()) {
                        sendStatisticsToServer();
                    }
                }
            };

            // This schedules a runnable task every STATISTIC_SEND_INTERVAL seconds
            scheduleTaskExecutor.scheduleAtFixedRate(scheduledLogThread, STATISTIC_SEND_INTERVAL, STATISTIC_SEND_INTERVAL, TimeUnit.SECONDS);
        }
    }

    /**
     * Create a new statistics log for the specified key. Store the log in the pending log stack using the current logging seq number.
     *
     * @param key A string representing the name of the statistic to be logged
     * @param type A string representing the type of the event being logged
     * @param eventData Hashmap representing any data needed on the server for accurate tracking
     */
    public void logStatistic(String key, String type, HashMap<String, String> eventData) {
        Utils.log(TAG, "Logging statistic with key: " + key);
        if (EventLogger.shouldLogStatistics) {
            // Set default to "none_specified" for empty event_type columns instead of null
            if (type == null) {
                type = "none_specified";
            }
            // If a put below throws, the partly filled object is still queued.
            JSONObject jsObj = new JSONObject();
            try {
                jsObj.put("event_name", key);
                jsObj.put("event_type", type);
                jsObj.put("event_uuid", UUID.randomUUID().toString());
                jsObj.put("source", "native");

                if (eventData != null) {
                    jsObj.put("event_data", new JSONObject(eventData));
                } else {
                    jsObj.put("event_data", new JSONObject());
                }

                if (EventLogger.userID != null) jsObj.put("user_id", EventLogger.userID);
                if (EventLogger.contextData != null) jsObj.put("context_data", new JSONObject(EventLogger.contextData));

                // Event time is formatted in UTC
                Date event_time = new Date();
                // The 'Z' is a literal, so the UTC zone must be set or the stamp would carry local
                // time. Precision is whole seconds.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                jsObj.put("event_time", df.format(event_time));

            } catch (JSONException e) {
                Utils.log(TAG, "Error while serializing event data to JSONObject.");
                Utils.logCrashlytics(e);
            }

            synchronized (EventLogger.class) {
                // Always the open batch; a batch already being sent is never touched.
                ArrayList lastEventList = statisticsLogStack.get(statisticsLogStack.size()-1);
                lastEventList.add(jsObj);
            }
        }
    }

    /**
     * Sending first moves the current events into an in-flight batch that stays in the stack until
     * the server confirms. The backup therefore still holds it if the response never arrives.
     */
    public void sendStatisticsToServerAndBackup() {
        sendStatisticsToServer();
        backupStatisticsLogToFile();
    }

    /**
     * Every restored batch is flattened into the open batch. Strings that fail to parse are
     * skipped one by one. If reading fails, nothing is restored, no send is made here and the file
     * is kept.
     */
    public void restoreStatisticsLogFromFile() {
        ArrayList<ArrayList> restoredLogs = null;
        Utils.log(TAG, "Restoring statistics log from file.");
        FileInputStream fis = null;
        try {
            fis = App.get().getApplicationContext().openFileInput(LOGS_PATH);
            ObjectInputStream ois = new ObjectInputStream(fis);
            restoredLogs = (ArrayList<ArrayList>) ois.readObject();
            ois.close();
            fis.close();
        } catch(Exception e) {
            Utils.log(TAG, "Error while restoring logs from file: " + e.getMessage());
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }
        if(restoredLogs != null) {
            synchronized (EventLogger.class) {
                ArrayList lastEventList = statisticsLogStack.get(statisticsLogStack.size()-1);

                // Parse restored JSONObjects
                for (ArrayList<String> eventList : restoredLogs) {
                    ArrayList<JSONObject> eventJsonObjectList = new ArrayList<>();
                    for (String jsonEventString : eventList) {
                        try {
                            eventJsonObjectList.add(new JSONObject(jsonEventString));
                        } catch (JSONException e) {
                            Utils.log(TAG, "Failed to restore JSONObjects from string during restoreStatisticsLogFromFile.");
                        }
                    }
                    lastEventList.addAll(eventJsonObjectList);
                }
            }
            // The file is deleted only after its events are queued in memory.
            sendStatisticsToServer();

            // Delete the file afterwards
            if(App.get().getApplicationContext().deleteFile(LOGS_PATH)) {
                Utils.log(TAG, "Successfully deleted " + LOGS_PATH + " file.");
            }
        }
    }

    /**
     * Cleanup the Logger: Shutdown and cleanup the scheduler executor
     */
    public void cleanup() {
        // The flag makes a run already in progress skip its send. shutdownNow() cancels the
        // periodic task. Nulling both lets startLogScheduler() build a new executor.
        if (scheduleTaskExecutor != null) {
            scheduledLogThread.interrupt();
            scheduleTaskExecutor.shutdown();
            scheduleTaskExecutor.shutdownNow();

            scheduleTaskExecutor = null;
            scheduledLogThread = null;
        }
    }

    /**
     * Sends all logs in the current logging seq. number to the server
     */
    private void sendStatisticsToServer() {
        Utils.log(TAG, "Sending statistics to server.");
        synchronized (EventLogger.class) {
            //If waitUntilUserIDPresent is true than wait until the userID is present before sending logs
            if (!waitUntilUserIDPresent || EventLogger.userID != null) {

                File offlineLogsFile = new File(App.get().getFilesDir(), OFFLINE_LOGS_PATH);

                // While the offline file exists, the device is online and the server URL is set, a
                // run sends only that file. The open batch waits for a later run.
                if ((NetworkStatusCentre.isNetworkAvailable() || !offlineCapability) && offlineLogsFile.exists() && EventLogger.serverBaseURL != null) {
                    Utils.log(TAG, "Found an offline log file. Attempting to send.");
                    final ArrayList<JSONObject> offlineLogs = parseOfflineLogsFromFile();

                    if (offlineLogs.size() > 0) {
                        // removeLogs is false because these logs were never in the stack. On
                        // failure they are merged into the open batch instead of returning to the
                        // file.
                        performSendToServer(offlineLogs, false);
                    }
                } else {

                    // Get the active log for the current logging seq. number
                    // Start a new stack for the new seq number

                    ArrayList lastEventList = statisticsLogStack.get(statisticsLogStack.size()-1);

                    // Nothing to send, so no extra empty batch is pushed.
                    if (lastEventList.size() == 0) { return; }

                    // Opened before the send so that events logged meanwhile do not join the batch
                    // in flight.
                    statisticsLogStack.add(new ArrayList());

                    if (!NetworkStatusCentre.isNetworkAvailable() && offlineCapability) {
                        // The file now owns these events, so the batch leaves memory. A failed
                        // write leaves it in the stack, so backups still hold it.
                        if (appendLogsToOfflineFile(lastEventList)) {
                            statisticsLogStack.remove(lastEventList);
                        }
                    } else {
                        performSendToServer(lastEventList);
                    }
                }
            }
        }
    }

    /**
     * Performs an http request to the server
     * @param logs The array of log JSONObjects to send to the server
     */
    private void performSendToServer(ArrayList<JSONObject> logs) {
        performSendToServer(logs, true);
    }

    /**
     * Runs on the main thread. logCount is the open batch size before merging: with 10000 events
     * already open, the failed logs are dropped and an event with count "10000" is logged.
     * logStatistic takes the same lock, so it is called after the block.
     */
    private void performSendToServerFailed(final ArrayList<JSONObject> logs, final boolean removeLogs, final Throwable e) {
        String exceptionMessage = "Unknown Error";
        if (e != null) {
            exceptionMessage = e.getMessage();
        }
        Utils.log(TAG, "performSendToServer failed with message: " + exceptionMessage);
        int logCount;
        synchronized (EventLogger.class) {
            ArrayList lastEventList = statisticsLogStack.get(statisticsLogStack.size()-1);
            logCount = lastEventList.size();
            if (logCount < EventLogger.MAX_LOG_QUEUE) {
                lastEventList.addAll(logs);
            }

            if (removeLogs) {
                // The failed batch's events now live in the open batch, so the old entry goes.
                statisticsLogStack.remove(logs);
            }
        }

        if (logCount >= EventLogger.MAX_LOG_QUEUE) {
            HashMap<String, String> failsafeDict = new HashMap<>();
            failsafeDict.put("count", Integer.toString(logCount));
            logStatistic("log_queue_exceeded", "log_failsafe", failsafeDict);
        }
    }

    private void performSendToServer(final ArrayList<JSONObject> logs, final boolean removeLogs) {
        // Returns with the batch left in the stack, so backups still hold it.
        if (EventLogger.serverBaseURL == null) {
            Utils.log(TAG, "Warning: EventLogger's serverBaseURL is not set. No logs were sent.");
            return;
        }

        ArrayList<JSONObject> sendingLogs = logs;

        // The returned list holds the same JSONObjects, now carrying user_id in place.
        if (EventLogger.waitUntilUserIDPresent && EventLogger.userID != null) {
            // Add the proper user id to the logs
            sendingLogs = addUserIDToLogs(logs);
        }

        // An empty list makes no request, so no callback ever removes it.
        if (logs.size() > 0) {
            try {
                JSONArray jsonLogArray = new JSONArray(sendingLogs);
                JSONObject jsonPostData = new JSONObject();
                jsonPostData.put("logs", jsonLogArray);
                String postDataString = jsonPostData.toString();

                // Preparing a user agent string
                String userAgent = DeviceInfo.getUserAgent(App.get().getApplicationContext());

                RequestBody body = RequestBody.create(JSON, postDataString);
                Request request = new Request.Builder()
                        .url(EventLogger.serverBaseURL + '/' + EventLogger.serverPathURL)
                        .addHeader("User-Agent", userAgent)
                        .post(body)
                        .build();
                Call call = httpClient.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, final IOException e) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                performSendToServerFailed(logs, removeLogs, e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Response response) throws IOException {
                        try {
                            // Reads the body to the end, which also closes it.
                            response.body().string();
                        } catch (Exception e) {
                            Utils.log(TAG, "performSendToServer - Received an exception attempting to close the response input stream.");
                        }
                        // Stack changes are posted to the main thread, but the lock is still
                        // needed because the scheduler thread edits the same stack.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!response.isSuccessful()) {
                                    performSendToServerFailed(logs, removeLogs, null);
                                } else {
                                    synchronized (EventLogger.class) {
                                        // Remove old logs
                                        if (removeLogs) {
                                            // Only a successful response releases an in-flight
                                            // batch.
                                            statisticsLogStack.remove(logs);
                                        }
                                    }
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

    /** Local file related functions: */

    /**
     * Backs up the current statistics log stack of logs into a file in case of an outage
     */
    private void backupStatisticsLogToFile() {
        Utils.log(TAG, "Backing up statistics log to file.");
        FileOutputStream fos = null;
        try{
            fos = App.get().getApplicationContext().openFileOutput(LOGS_PATH, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            synchronized (EventLogger.class) {
                // Write out JSON strings instead of JSONObjects for easy parsing on restore
                // Java cannot serialize JSONObjects.
                ArrayList<ArrayList>  jsonStrLogs = new ArrayList<>();
                // Each batch is stored as a list of JSON strings, because JSONObject is not
                // Serializable. restoreStatisticsLogFromFile() parses them back.
                for (ArrayList<JSONObject> eventList : statisticsLogStack) {
                    ArrayList<String> eventStringList = new ArrayList<>();
                    for (JSONObject jsonObj : eventList) {
                        eventStringList.add(jsonObj.toString());
                    }
                    jsonStrLogs.add(eventStringList);
                }

                oos.writeObject(jsonStrLogs);
                oos.close();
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
     * Expects one JSON object per line, as appendLogsToOfflineFile() writes. A line that fails to
     * parse is skipped. The file is deleted only after a full read.
     */
    private ArrayList<JSONObject> parseOfflineLogsFromFile() {
        ArrayList<JSONObject> parsedLogs = new ArrayList<>();
        Utils.log(TAG, "Parsing offline logs from file.");
        FileInputStream fis = null;
        try {
            fis = App.get().getApplicationContext().openFileInput(OFFLINE_LOGS_PATH);
            BufferedReader reader = new BufferedReader(new FileReader(fis.getFD()));

            String strLine;

            while ((strLine = reader.readLine()) != null)   {
                try {
                    JSONObject jsonObject = new JSONObject(strLine);
                    parsedLogs.add(jsonObject);
                } catch (JSONException e) {
                    Utils.log(TAG, "Failed to parse an offline log line; skipping it.");
                }
            }

            reader.close();
            fis.close();

            // Delete the file
            App.get().getApplicationContext().deleteFile(OFFLINE_LOGS_PATH);
        } catch(Exception e) {
            Utils.log(TAG, "Error while parsing offline logs from file: " + e);
            e.printStackTrace();
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }

        return parsedLogs;
    }

    private boolean appendLogsToOfflineFile(ArrayList<JSONObject> logs) {
        Utils.log(TAG, "Appending logs to offline file.");
        FileOutputStream fos = null;
        try{
            // MODE_APPEND keeps events from earlier offline periods until they are sent.
            fos = App.get().getApplicationContext().openFileOutput(OFFLINE_LOGS_PATH, Context.MODE_APPEND);
            OutputStreamWriter writer = new OutputStreamWriter(fos);

            String newline = System.getProperty("line.separator");

            for (JSONObject log : logs) {
                writer.append(log.toString());
                writer.append(newline);
            }

            writer.flush();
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
     * Adds the unique user id to all requests.
     *
     * @return A new list holding the logs with the user id added
     */
    private ArrayList<JSONObject> addUserIDToLogs(ArrayList<JSONObject> logs) {
        // Mutates the given objects under the lock, so the logged events also keep the user_id.
        Utils.log(TAG, "Adding user id: " + EventLogger.userID + " to logs.");
        ArrayList<JSONObject> newLogs = new ArrayList<>();
        synchronized(EventLogger.class){
            for (JSONObject params : logs) {
                try {
                    params.put("user_id", EventLogger.userID);
                    newLogs.add(params);
                } catch (JSONException e) {
                    Utils.log(TAG, "Error while adding user_id to logs.");
                    Utils.logCrashlytics(e);
                }
            }
        }
        return newLogs;
    }
}

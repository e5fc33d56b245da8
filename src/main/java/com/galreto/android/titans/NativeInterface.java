package com.galreto.android.titans;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galreto.android.titans.payments.Base64;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInterface {

	private static final String TAG = "NativeInterface";
	private TitansActivity activity;

	public NativeInterface(TitansActivity activity) {
		this.activity = activity;
	}

	/**
	 * Set the credential token used to authenticate the user.
	 */
	@JavascriptInterface
	public void set_credential_token(String credentialToken) {
		try {
			if(credentialToken != null) {
				AuthenticationInfo.setCredentialToken(this.activity, credentialToken);
				
				EventLogger.getInstance().logStatistic("set_credential_token", "filter_web_cache", null);

				Crashlytics.setUserIdentifier(AuthenticationInfo.getUserID(this.activity));
			}
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void set_user_id(String userID) {
		try {
			if(userID != null) {
				AuthenticationInfo.setUserID(activity, userID);

				EventLogger.userID = userID;
			}
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Start a payment process for the given productId.
	 */
	@JavascriptInterface
	public void start_payment(String productId) {
		try {
			activity.purchaseManager.startPurchaseFlow(productId);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("product_id", productId);
			EventLogger.getInstance().logStatistic("payment_started", "filter_web_cache", params);
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void play_music(String fileName, String sfxString) {
		try {
			int sfx = 0;
			if(sfxString != null) {
				sfx = Integer.parseInt(sfxString);
			}
			if(fileName != null) {
				if(sfx > 0) {
					AudioHandler.getInstance().playAudio(fileName);
				} else {
					AudioHandler.getInstance().playMusic(fileName);
				}
			}
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void stop_music() {
		try {
			AudioHandler.getInstance().stopMusic();
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void mute_music() {
		try {
			AudioHandler.getInstance().setMusicMuted(true);
			EventLogger.getInstance().logStatistic("mute_music", "filter_web_cache", null);
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void unmute_music() {
		try {
			AudioHandler.getInstance().setMusicMuted(false);
			EventLogger.getInstance().logStatistic("unmute_music", "filter_web_cache", null);
		} catch(Exception e) { logException(e); }

	}

	//PUSH NOTIFICATIONS
	@JavascriptInterface
	public void ask_for_notification_token() {
		try {
			activity.notificationRegistrar.register();

			EventLogger.getInstance().logStatistic("ask_for_notification", "filter_web_cache", null);
		} catch(Exception e) { logException(e); }

	}

	//FACEBOOK
	@JavascriptInterface
	public void connect_facebook() {
		try {
			FacebookManager.getInstance().login(new FacebookManager.LoginCallback() {


				@Override
				public void run(GraphUser user, String accessToken) {
					if(user == null) {
						Utils.log(TAG, "Unable to authenticate with facebook. Null graph user.");
						FacebookManager.getInstance().showFacebookConnectErrorDialog();
					} else {
						JSONObject json = new JSONObject();
						try {
							List<String> fbInfo = Arrays.asList("id", "name", "email", "first_name", "last_name", "gender", "locale", "timezone");

							for(String key : fbInfo) {
								json.put("facebook_" + key, user.getProperty(key));
							}

							json.put("facebook_access_token", accessToken);
						} catch (JSONException e) {
							Utils.log(TAG, "Failed to build facebook json payload object: " + e);
							e.printStackTrace();
						}

						String b64 = Base64.encode(json.toString().getBytes());
						activity.connectWithFacebook(b64);

						EventLogger.getInstance().logStatistic("connect_facebook", "filter_web_cache", null);
					}

				}
			});
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void get_facebook_friends() {
		try {
			FacebookManager.getInstance().getFriendsUsingApp(new FacebookManager.FriendsCallback() {

				@Override
				public void run(List<GraphUser> friends) {
					if(friends == null) {
						Utils.log(TAG, "Facebook friends returned null. Returning.");
					} else {
						JSONObject json = new JSONObject();
						JSONArray friendArray = new JSONArray();

						for (GraphUser user : friends) {
							JSONObject friendObject = new JSONObject();
							try {
								friendObject.put("id", user.getId());
								friendObject.put("name", user.getName());
							} catch (JSONException e) {
								Utils.log(TAG, "Error while building json friend object: " + e);
								e.printStackTrace();
							}
							friendArray.put(friendObject);
						}

						try {
							json.put("friends", friendArray);
						} catch (JSONException e) {
							Utils.log(TAG, "Error while building friends json: " + e);
							e.printStackTrace();
						}

						String base64 = Base64.encode(json.toString().getBytes());
						activity.facebookFriends(base64);

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("payload_string", base64);
						EventLogger.getInstance().logStatistic("get_facebook_friends", "filter_web_cache", params);
					}
				}
			});
		} catch(Exception e) { logException(e); }
	}

	//MISC
	@JavascriptInterface
	public void clear_all_cache(){
		try {
			activity.hardReload();
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void hard_reload() {
		try {
			activity.hardReload();
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void open_external_url(final String externalUrl) {
		try {
			if(externalUrl != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String url = externalUrl;
						if(!externalUrl.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
							url = "http://" + url;
						}

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							activity.startActivity(browserIntent);
						} catch(ActivityNotFoundException e) {
							Utils.log(TAG, "No activity found to handle external url intent.");
							EventLogger.getInstance().logStatistic("open_external_url_failed", "filter_web_cache", null);
						}
					}
				});
			}
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void close_app() {
		try {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					activity.startActivity(i);
				}
			});
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void exit_app() {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			});
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void set_language(String language) {
		try {
			if(language != null) {
				LocalizationHelper.getInstance().setLanguage(activity, language);

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("language", language);
				EventLogger.getInstance().logStatistic("set_language", "filter_web_cache", params);
			}
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Start downloading and installing the given package. showLoader is true if it should show a screen
	 * telling the user that their game content is loading.
	 * @param packageName The name of the package to download.
	 * @param loader If true, show a loading screen.
	 * @param priority The download priority; defaults to 1.
	 */
	@JavascriptInterface
	public void download_package(String packageName, String loader, String priority) {
		try {
			boolean showLoader = loader.equals("true");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("package_name", packageName);
			EventLogger.getInstance().logStatistic("download_package", "filter_web_cache", params);
			int prio = PackageDownloader.PACKAGE_PRIORITY_DEFAULT;
			if(priority != null) {
				prio = Integer.parseInt(priority);
			}
			if(packageName != null) {
				activity.downloadPackage(packageName, showLoader, prio);
			}
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Add a package to the queue to be downloaded. showLoader is true if it should show a screen
	 * telling the user that their game content is loading.
	 * @param packageName The name of the package to download.
	 * @param loader If true, show a loading screen.
	 * @param priority The download priority; defaults to 1.
	 */
	@JavascriptInterface
	public void queue_download_package(String packageName, String loader, String priority) {
		try {
			boolean showLoader = loader.equals("true");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("package_name", packageName);
			EventLogger.getInstance().logStatistic("queue_download_package", "filter_web_cache", params);
			int prio = PackageDownloader.PACKAGE_PRIORITY_DEFAULT;
			if(priority != null) {
				prio = Integer.parseInt(priority);
			}
			if(packageName != null) {
				activity.addPackageToQueue(packageName, showLoader, prio);
			}
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Start downloading packages in the queue of packages added by queue_download_package.
	 */
	@JavascriptInterface
	public void start_package_downloads() {
		try {
			activity.startDownloads();
		} catch(Exception e) { logException(e); }
	}

	@JavascriptInterface
	public void set_package_screen_timeout(String timeout) {
		if(timeout != null) {
			try {
				int timeoutInt = Integer.parseInt(timeout);

				activity.setPackageScreenTimeout(timeoutInt);
			} catch(Exception e) { logException(e); }
		}
	}

	/**
	 * Try to authenticate with the Google Play Game Services service. sAutomatic should be "true" if
	 * the authentication request came from an automatic process (i.e. no user tapped a connect button).
	 * @param sAutomatic If "true" or null, the auth request is automatic. Otherwise it came from a user click.
	 */
	@JavascriptInterface
	public void game_center_authenticate(String sAutomatic) {
		try {
			boolean automatic = (sAutomatic == null || Boolean.parseBoolean(sAutomatic));
			GameServiceManager.getInstance().authenticate(automatic);
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Show the Google Play Game Services leaderboards view.
	 */
	@JavascriptInterface
	public void game_center_show_leaderboards() {
		try {
			GameServiceManager.getInstance().showLeaderboards();
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Submit score to the specified leaderboard.
	 * @param leaderboardId The Google leaderboard ID.
	 * @param score The score to submit.
	 */
	@JavascriptInterface
	public void game_center_submit_leaderboards_entry(String leaderboardId, String score) {
		if(leaderboardId != null && score != null) {
			try {
				GameServiceManager.getInstance().submitScore(leaderboardId, Integer.parseInt(score));
			} catch(Exception e) { logException(e); }
		}
	}

	/**
	 * Show the Google Play Game Services achievement view.
	 */
	@JavascriptInterface
	public void game_center_show_achievements() {
		try {
			GameServiceManager.getInstance().showAchievements();
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Submit an achievement to Google Play Game Services.
	 * @param achievementId The Google achievement ID.
	 * @param percent The percent the user has completed for the achievement.
	 */
	@JavascriptInterface
	public void game_center_submit_achievement(String achievementId, String percent) {
		if(achievementId != null && percent != null) {
			try {
				GameServiceManager.getInstance().submitAchievement(achievementId, Integer.parseInt(percent));
			} catch(Exception e) { logException(e); }
		}
	}

	/**
	 * Checks if the user is already authenticated with Game Services and reports the result
	 * through activity.gameServiceAuthenticated.
	 */
	@JavascriptInterface
	public void game_center_is_authenticated() {
		try {
			boolean authenticated = GameServiceManager.getInstance().isAuthenticated();
			activity.gameServiceAuthenticated(authenticated, true);
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Disconnects the user from Game Services.
	 */
	@JavascriptInterface
	public void game_center_disconnect() {
		try {
			GameServiceManager.getInstance().disconnect();
		} catch(Exception e) { logException(e); }
	}

	/**
	 * Sends an event to appsflyer for analytics.
	 * @param eventName An event name to be sent to appsflyer.
	 * @param eventValuesJSON a JSON object string of key/value pairs to be sent to appsflyer.
	 */
	@JavascriptInterface
	public void appsflyer_event(String eventName, String eventValuesJSON) {
		try {
			// parse the key/val pairs into an Object map and send it to appsflyer.
			Map<String, Object> eventValues =
				new Gson().fromJson(eventValuesJSON, new TypeToken<HashMap<String, Object>>() {}.getType());
			AppsFlyerLib.trackEvent(activity, eventName, eventValues);
		} catch(Exception e) { logException(e); }
	}

	private void logException(Exception e) {
		Utils.log(TAG, "Received an exception in a NativeInterface method: " + e);
		e.printStackTrace();

		Utils.logCrashlytics(e);
	}
}

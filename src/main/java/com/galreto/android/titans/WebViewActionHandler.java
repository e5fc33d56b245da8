/*
 * Registers one URLAction per command string in the shared WebViewObserver registry, where
 * findActionForURL matches each string as a substring of a URL. setupURLFilters must run before
 * any such URL is looked up. Each action reads its arguments from the params map, calls into the
 * activity or a singleton manager (authentication, audio, Facebook, game services, localization,
 * packages, events), and returns the empty response built by successResponse. Facebook results
 * arrive later through callbacks that hand a Base64-encoded JSON payload to the activity. Work
 * that starts activities or finishes the activity is posted to the UI thread.
 */
package com.galreto.android.titans;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.crashlytics.android.Crashlytics;
import com.facebook.model.GraphUser;
import com.galreto.android.titans.payments.Base64;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActionHandler {
    private static final String TAG = "WebViewActionHandler";

    /**
     * Each addObserver call puts into a map keyed by the command string, so calling this again
     * replaces every entry with closures that capture the activity passed in that call.
     */
    public void setupURLFilters(final TitansActivity activity) {
        WebViewObserver.addObserver("command.set_credential_token", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                // A missing credential_token leaves stored credentials untouched, but the caller
                // still gets the success response.
                String credentialToken = params.get("credential_token");

                if(credentialToken != null) {
                    // Set the authentication credential token
                    AuthenticationInfo.setCredentialToken(activity, credentialToken);

                    // Log the change with the manager; the token itself stays on the device
                    EventLogger.getInstance().logStatistic("set_credential_token", "filter_web_cache", null);

                    // Reads whatever user ID AuthenticationInfo holds at this moment, which
                    // command.set_user_id sets; this action itself does not change it.
                    Crashlytics.setUserIdentifier(AuthenticationInfo.getUserID(activity));
                }

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.set_user_id", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                String userID = params.get("user_id");
                
                if(userID != null) {
                    // Set the authenticated user ID
                    AuthenticationInfo.setUserID(activity, userID);
                    // The user ID is kept in two places, AuthenticationInfo and EventLogger's
                    // static field, and both are updated together here.
                    EventLogger.userID = userID;                 
                }
                
                return successResponse();
            }
        });

        // Unlike the command.* keys, this key is a path fragment, so any URL whose text contains
        // it selects this action.
        WebViewObserver.addObserver("uken/payments/start", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                // product_id is used as given, null included, both for the purchase flow and for
                // the logged event data.
                String productId = params.get("product_id");

                // Start the purchase flow with the selected product
                activity.purchaseManager.startPurchaseFlow(productId);

                // Log the payment start with the manager
                HashMap<String, String> statData = new HashMap<String, String>();
                statData.put("product_id", productId);
                EventLogger.getInstance().logStatistic("payment_started", "filter_web_cache", statData);

                return successResponse();
            }
        });
        
        WebViewObserver.addObserver("command.play_music", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                String fileName = params.get("file_name");
                String sfxString = params.get("sfx");
                int sfx = 0;

                // sfx defaults to 0 when absent; a non-numeric value makes Integer.parseInt throw
                // NumberFormatException out of run.
                if(sfxString != null) {
                    sfx = Integer.parseInt(sfxString);
                }

                if(fileName != null) {
                    // Any positive sfx, e.g. sfx=1, plays the file through playAudio; 0, a
                    // negative value or no sfx at all plays it through playMusic.
                    if(sfx > 0) {
                        AudioHandler.getInstance().playAudio(fileName);
                    } else {
                        AudioHandler.getInstance().playMusic(fileName);
                    }
                }

                return successResponse();
            } 
        });
        
        WebViewObserver.addObserver("command.stop_music", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                AudioHandler.getInstance().stopMusic();
                return successResponse();
            } 
        });
        
        WebViewObserver.addObserver("command.mute_music", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                // Muting only sets a flag on the AudioHandler singleton; halting playback is the
                // separate command.stop_music.
                AudioHandler.getInstance().setMusicMuted(true);
                
                EventLogger.getInstance().logStatistic("mute_music", "filter_web_cache", null);

                return successResponse();
            } 
        });
        
        WebViewObserver.addObserver("command.unmute_music", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                AudioHandler.getInstance().setMusicMuted(false);
                
                EventLogger.getInstance().logStatistic("unmute_music", "filter_web_cache", null);


                return successResponse();
            } 
        });

        WebViewObserver.addObserver("command.ask_for_notification_token", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                activity.notificationRegistrar.register();
                
                EventLogger.getInstance().logStatistic("ask_for_notification", "filter_web_cache", null);

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.connect_facebook", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                // The login result comes back through this callback, so the success response
                // returned below says nothing about whether the user connected; the outcome
                // reaches the page only through activity.connectWithFacebook.
                FacebookManager.getInstance().login(new FacebookManager.LoginCallback() {
                    @Override
                    public void run(GraphUser user, String accessToken) {
                        // user will be null if something went wrong, so we need to check.
                        if(user == null) {
                            Utils.log(TAG, "Unable to authenticate with facebook. Null graph user.");
                            FacebookManager.getInstance().showFacebookConnectErrorDialog();
                            return;
                        }

                        JSONObject payload = new JSONObject();

                        try {
                            // Each key becomes "facebook_" plus the key, e.g. "email" becomes
                            // "facebook_email", with the value from getProperty; org.json drops a
                            // key whose value is null, so absent properties are left out.
                            List<String> facebookInfo = Arrays.asList("id", "name", "email", "first_name", "last_name", "gender", "locale", "timezone");
                            for(String facebookKey : facebookInfo) {
                                payload.put("facebook_" + facebookKey, user.getProperty(facebookKey));
                            }
                            payload.put("facebook_access_token", accessToken);
                        } catch (JSONException e) {
                            Utils.log(TAG, "Failed to build facebook json payload object: " + e);
                            e.printStackTrace();
                        }

                        String payloadString = payload.toString();
                        // The JSON text is turned into bytes with the platform default charset and
                        // then Base64-encoded; the activity receives this encoded string, not raw
                        // JSON.
                        String base64Payload = Base64.encode(payloadString.getBytes());
                        activity.connectWithFacebook(base64Payload);

                        EventLogger.getInstance().logStatistic("connect_facebook", "filter_web_cache", null);
                    }
                });

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.get_facebook_friends", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                // As with login, this callback supplies the result, and the action's own response
                // is the same empty success either way.
                FacebookManager.getInstance().getFriendsUsingApp(new FacebookManager.FriendsCallback() {
                    @Override
                    public void run(List<GraphUser> graphUserList) {
                        // graphUserList will be null if something went wrong, so we need to check.
                        if(graphUserList == null) {
                            Utils.log(TAG, "Facebook friends returned null. Returning.");
                            return;
                        }

                        JSONObject payload = new JSONObject();

                        JSONArray friends = new JSONArray();

                        // Each friend becomes an object with "id" and "name"; an empty list still
                        // produces {"friends":[]}.
                        for(GraphUser graphUser : graphUserList) {
                            JSONObject friendObject = new JSONObject();

                            try {
                                friendObject.put("id", graphUser.getId());
                                friendObject.put("name", graphUser.getName());
                            } catch (JSONException e) {
                                Utils.log(TAG, "Error while building json friend object: " + e);
                                e.printStackTrace();
                            }

                            friends.put(friendObject);
                        }

                        try {
                            payload.put("friends", friends);
                        } catch (JSONException e) {
                            Utils.log(TAG, "Error while building friends json: " + e);
                            e.printStackTrace();
                        }

                        String payloadString = payload.toString();
                        // Encoded the same way as the Facebook connect payload, and the event
                        // below carries this same encoded string.
                        String base64Payload = Base64.encode(payloadString.getBytes());
                        activity.facebookFriends(base64Payload);

                        HashMap<String, String> eventParams = new HashMap<String, String>();
                        eventParams.put("payload_string", base64Payload);
                        EventLogger.getInstance().logStatistic("get_facebook_friends", "filter_web_cache", eventParams);
                    }
                });

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.clear_all_cache", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                // Clearing comes first so that hardReload starts without the cached JSON.
                activity.clearJsonCache();
                activity.hardReload();

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.hard_reload", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                activity.hardReload();
                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.open_external_url", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                // Declared final so the Runnable below can capture it.
                final String externalUrl = params.get("url");

                if(externalUrl != null) {
                    // The Intent is launched through runOnUiThread, so it runs on the UI thread
                    // whichever thread calls this action; the response does not depend on whether
                    // the launch succeeds.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Prepend a protocol when the url has none.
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

                return successResponse();
            }
        });


        WebViewObserver.addObserver("command.close_app", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ACTION_MAIN with CATEGORY_HOME brings up the home screen and leaves this
                        // activity running in the background; command.exit_app is the action that
                        // calls finish().
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        activity.startActivity(homeIntent);
                    }
                });

                return successResponse();
            }
        });

        
        WebViewObserver.addObserver("command.exit_app", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.set_language", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                String language = params.get("language");

                // A missing language changes nothing and logs no event.
                if(language != null) {
                    LocalizationHelper.getInstance().setLanguage(activity, language);
                    
                    HashMap<String, String> eventData = new HashMap<String, String>();
                    eventData.put("language", language);
                    EventLogger.getInstance().logStatistic("set_language", "filter_web_cache", eventData);
                }

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.download_package", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                String name = params.get("name");
                // Only the exact string "true" enables the loader; "True", "1" or an absent value
                // all mean false.
                boolean showLoader = "true".equals(params.get("loader"));
                String priority = params.get("priority");
                
                HashMap<String, String> eventParams = new HashMap<String, String>();
                // The event is logged before the name check, so a request without a name still
                // records an event with a null package_name.
                eventParams.put("package_name", name);
                EventLogger.getInstance().logStatistic("download_package", "filter_web_cache", eventParams);

                // PACKAGE_PRIORITY_DEFAULT applies when priority is absent; a non-numeric priority
                // throws NumberFormatException.
                int packagePriority = PackageDownloader.PACKAGE_PRIORITY_DEFAULT;
                if(priority != null) {
                    packagePriority = Integer.parseInt(priority);
                }

                if(name != null) {
                    activity.downloadPackage(name, showLoader, packagePriority);
                }

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.game_center.authenticate", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                String sAutomatic = params.get("automatic");
                // An absent value means automatic; otherwise Boolean.parseBoolean is true only for
                // "true" in any case, so "yes" or "1" mean false.
                boolean automatic = (sAutomatic == null || Boolean.parseBoolean(sAutomatic));

                GameServiceManager.getInstance().authenticate(automatic);

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.game_center.show_leaderboards", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                GameServiceManager.getInstance().showLeaderboards();
                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.game_center.submit_leaderboards_entry", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                String leaderboardId = params.get("identifier");
                String score = params.get("score");

                // Both parameters are required, and score must parse as an int, e.g. "1500", or
                // Integer.parseInt throws.
                if(leaderboardId != null && score != null) {
                    GameServiceManager.getInstance().submitScore(leaderboardId, Integer.parseInt(score));
                }

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.game_center.show_achievements", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                GameServiceManager.getInstance().showAchievements();
                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.game_center.submit_achievement", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                String achievementId = params.get("identifier");
                String percent = params.get("percent");

                // Both parameters are required, and percent must parse as an int, e.g. "50", or
                // Integer.parseInt throws.
                if(achievementId != null && percent != null) {
                    GameServiceManager.getInstance().submitAchievement(achievementId, Integer.parseInt(percent));
                }

                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.game_center.is_authenticated", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                boolean isAuthenticated = GameServiceManager.getInstance().isAuthenticated();
                // The status is pushed to the activity, not returned in the HTTP response, which
                // stays empty.
                activity.gameServiceAuthenticated(isAuthenticated, true);
                return successResponse();
            }
        });

        WebViewObserver.addObserver("command.game_center.disconnect", new WebViewObserver.URLAction() {
            @Override
            public WebResourceResponse run(String url, HashMap<String, String> params) {
                GameServiceManager.getInstance().disconnect();
                return successResponse();
            }
        });
    }
    
    /**
     * Each action returns this: an empty text/plain UTF-8 body, built fresh on each call because a
     * stream can be read only once.
     */
    public WebResourceResponse successResponse() {
        ByteArrayInputStream stream = new ByteArrayInputStream("".getBytes());
        return new WebResourceResponse("text/plain", "UTF-8", stream);
    }
}

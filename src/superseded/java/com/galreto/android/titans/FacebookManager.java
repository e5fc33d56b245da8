/*
 * Singleton wrapper over the Facebook SDK Session API. init stores the activity and adds extra
 * permissions to the defaults. login closes any open active session, opens a fresh read session,
 * and once it is open requests the current user and passes the user and access token to the
 * callback. getFriendsUsingApp queries friends on the active session from the UI thread. login,
 * getFriendsUsingApp and showFacebookConnectErrorDialog all use the activity set by init, so init
 * must come first.
 */
package com.galreto.android.titans;

import android.app.Activity;
import android.app.AlertDialog;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.galreto.android.titans.ssl.NoSSLv3Factory;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FacebookManager {

	private static final String TAG = "FacebookManager";
	
    public static FacebookManager getInstance() {
        return instance;
    }

    public static interface LoginCallback {
        void run(GraphUser graphUser, String facebookAccessToken);
    }

    public static interface FriendsCallback {
        void run(List<GraphUser> users);
    }

    private static FacebookManager instance = new FacebookManager();
	
	private Activity activity;
	/**
	 * Only logs open and closed transitions through onSessionStateChange.
	 */
	public Session.StatusCallback statusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

    /**
     * The defaults are email and user_likes; init appends without filtering duplicates.
     */
    private ArrayList<String> permissions = new ArrayList<String>();

    public FacebookManager() {
        permissions.add("email");
        permissions.add("user_likes");
    }

    public void init(Activity activity, ArrayList<String> permissions) {
        this.activity = activity;
        this.permissions.addAll(permissions);
    }
	
	public void login(final LoginCallback callback) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity);
        openRequest.setPermissions(permissions);

		openRequest.setCallback(new Session.StatusCallback() {
			// The user request is made only once the session reports opened, and not for other
			// state changes.
			public void call(final Session session, SessionState state, Exception exception) {
				// When session is changed, run request code again.
				if (session.isOpened()) {
					// Hacking to disable SSLv3 on Android
					HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());
					// Setting the default socket factory affects every HttpsURLConnection in the
					// process, not just this request.
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						public void onCompleted(GraphUser user, Response response) {
							// The token is read from the same session that issued the request.
							String facebookAccessToken = session.getAccessToken();
                            callback.run(user, facebookAccessToken);
						}
					}).executeAsync();
				}
			}
		});

        // Closing any open active session makes each login start a new session with the current
        // permission list.
        Session openSession = Session.getActiveSession();
        if ((openSession != null) && openSession.isOpened()) {
            openSession.close();
        }

        openSession = new Session(activity);
        Session.setActiveSession(openSession);

		openSession.openForRead(openRequest);
    }
	
	public void getFriendsUsingApp(final FriendsCallback callback) {
        final Session openSession = Session.getActiveSession();
        // Unlike login, this also accepts a session that is still opening, since it checks only
        // that the session is not closed.
        if ((openSession != null) && !openSession.isClosed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Request request =
                            Request.newMyFriendsRequest(openSession, new Request.GraphUserListCallback() {
                                @Override
                                public void onCompleted(List<GraphUser> users, Response response) {
                                    callback.run(users);
                                }
                            });

                    request.executeAsync();
                }
            });
        } else {
            // The callback is not called in this case.
            Utils.log(TAG, "No active facebook session. Cannot retrieve friends.");
        }
	}

	private void onSessionStateChange(Session session, SessionState state,	Exception exception) {
		if (state.isOpened()) {
			Utils.log(TAG, "Facebook session opened.");
			
		} else if (state.isClosed()) {
			Utils.log(TAG, "Facebook session closed.");
		}
	}

    public void showFacebookConnectErrorDialog() {
        // The dialog is built and shown on the UI thread, while the event below is logged at once
        // on the calling thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(R.string.facebook_error_dialog_title)
                        .setMessage(R.string.facebook_error_dialog_message)
                        .setPositiveButton(R.string.ok_dialog_button, null);

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });

        EventLogger.getInstance().logStatistic("facebook_connect_error_dialog", "application", null);
    }
}

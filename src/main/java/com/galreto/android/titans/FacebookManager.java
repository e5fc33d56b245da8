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

/**
 * Backed by a shared static instance, although the public constructor still allows more.
 */
public class FacebookManager {
    private final static String TAG = "FacebookManager";
    private static FacebookManager instance = new FacebookManager();

    private Activity activity;

    /**
     * The permissions requested when logging onto Facebook
     */
    private ArrayList<String> permissions;

    public interface LoginCallback {
        void run(GraphUser user, String accessToken);
    }

    public interface FriendsCallback {
        void run(List<GraphUser> users);
    }

    public static FacebookManager getInstance() {
        return instance;
    }

    /**
     * email and user_likes are always requested.
     */
    public FacebookManager() {
        // Instantiate a permission array for Facebook login
        permissions = new ArrayList<>();

        // Default to `email` permissions
        permissions.add("email");
        permissions.add("user_likes");
    }

    /**
     * Initialize the Facebook Manager. Must be called before using
     */
    public void init(Activity act, ArrayList<String> permissions) {
        // Adds to the existing list on every call; duplicates are not removed.
        activity = act;

        // Extending the permission array with the Activity's permission array value
        this.permissions.addAll(permissions);
    }

    /**
     * Logs the user into Facebook. If successful, a session is opened
     * @param callback Function to be called if login is successful
     */
    public void login(final LoginCallback callback) {

        // Build the request used to open a new facebook session
        Session.OpenRequest request = new Session.OpenRequest(activity);

        request.setPermissions(permissions);

        request.setCallback(new Session.StatusCallback() {
            public void call(final Session session, SessionState state, Exception exception) {
                // The callback fires on every state change; only an open session triggers the user
                // request.
                if (session.isOpened()) {

                    //Disabling insecure SSL Version
                    HttpsURLConnection.setDefaultSSLSocketFactory(new NoSSLv3Factory());

                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        public void onCompleted(GraphUser user, Response response) {
                            String facebookAccessToken = session.getAccessToken();
                            // user is passed through without a null check; the token comes from
                            // the session, not the response.
                            callback.run(user, facebookAccessToken);
                        }
                    }).executeAsync();
                }
            }
        });

        // Seems to require you close the active
        // session before opening a new one.
        Session facebookSession = Session.getActiveSession();
        // The old session is closed only if it is open; one in another state is simply replaced.
        if (facebookSession != null && facebookSession.isOpened()) {
            facebookSession.close();
        }

        // Start a new Session, open for reading, and set the session as active.
        Session newSession = new Session(activity);
        // Set active before opening so that getFriendsUsingApp() sees the new session.
        Session.setActiveSession(newSession);
        newSession.openForRead(request);
    }

    /**
     * Retrieves a list of the current user's friends who are using the game by
     * making a request to the Facebook API. Any friend not using the app will
     * not be returned in the list.
     * @param callback Function to be called when the friends are found
     */
    public void getFriendsUsingApp(final FriendsCallback callback) {
        Session facebookSession = Session.getActiveSession();

        // Any session not yet closed qualifies, including one still opening.
        if (facebookSession != null && !facebookSession.isClosed()) {
            final Session finalFacebookSession = facebookSession;
            // The request is built and executed from the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Make a request against the Facebook API, using the current FacebookSession
                    Request.newMyFriendsRequest(finalFacebookSession, new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> users, Response response) {
                            callback.run(users);
                        }
                    }).executeAsync();
                }
            });
        } else {
            Utils.log(TAG, "No active facebook session. Cannot retrieve friends.");
        }
    }

    // Session state change call back
    public Session.StatusCallback statusCallback = new Session.StatusCallback() {

        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    // Facebook session status callback
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // The session should either be open or closed
        if (state.isOpened()) {
            Utils.log(TAG, "Facebook session opened.");
        } else if (state.isClosed()) {
            Utils.log(TAG, "Facebook session closed.");
        }

    }

    /**
     * Shows a pop-up error message when a Facebook Connect error occurs
     */
    public void showFacebookConnectErrorDialog() {
        // The dialog is shown on the UI thread, while the statistic below is logged right away on
        // the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.facebook_error_dialog_title)
                        .setMessage(R.string.facebook_error_dialog_message)
                        .setPositiveButton(R.string.ok_dialog_button, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // A null eventData becomes an empty event_data object.
        EventLogger.getInstance().logStatistic("facebook_connect_error_dialog", "application", null);
    }
}

/* Stand-in for the Facebook SDK 3 (a closed service, not reachable from tests): a sign-in session.
 * No Facebook account is signed in until a test sets one with the static hook
 *     Session.signIn(GraphUser user, String accessToken, List<GraphUser> friendsUsingApp)
 * and removes it with Session.signOut(). openForRead moves the session to OPENING and starts the
 * sign-in screen (an Intent of SIGN_IN_ACTION) for result from the request's activity, under
 * DEFAULT_AUTHORIZE_ACTIVITY_CODE. The session goes on when the activity hands that screen's result to
 * onActivityResult: RESULT_OK with an account signed in opens it (OPENED) with the account's token,
 * user and friends; a cancelled screen or no account ends it CLOSED_LOGIN_FAILED with an exception.
 * The request's callback hears each change, on the main thread. An opened session keeps its account
 * even after signOut(). */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String SIGN_IN_ACTION = "com.facebook.SIGN_IN";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Session activeSession;
    private static Account signedInAccount;

    private volatile SessionState state = SessionState.CREATED;
    private volatile Account account;
    private StatusCallback callback;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;
        private final Activity activity;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /** The Facebook account the test signed in. */
    private static class Account {
        final GraphUser user;
        final String accessToken;
        final List<GraphUser> friendsUsingApp;

        Account(GraphUser user, String accessToken, List<GraphUser> friendsUsingApp) {
            this.user = user;
            this.accessToken = accessToken;
            this.friendsUsingApp = friendsUsingApp == null
                    ? Collections.<GraphUser>emptyList()
                    : Collections.unmodifiableList(new ArrayList<GraphUser>(friendsUsingApp));
        }
    }

    /** Test hook: signs a Facebook account in; sessions opened from now on log into it. */
    public static synchronized void signIn(GraphUser user, String accessToken, List<GraphUser> friendsUsingApp) {
        signedInAccount = new Account(user, accessToken, friendsUsingApp);
    }

    /** Test hook: no account is signed in any more; later logins fail. */
    public static synchronized void signOut() {
        signedInAccount = null;
    }

    private static synchronized Account currentAccount() {
        return signedInAccount;
    }

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    /** The account's token while the session is open, else null. */
    public String getAccessToken() {
        Account opened = account;
        return state.isOpened() && opened != null ? opened.accessToken : null;
    }

    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session is already " + state);
        }
        callback = request.callback;
        final Activity activity = request.activity;
        state = SessionState.OPENING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tell(SessionState.OPENING, null);
                activity.startActivityForResult(new Intent(SIGN_IN_ACTION), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
            }
        });
    }

    /** Takes the sign-in screen's result; false for a result that is not this session's to take. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
            return false;
        }
        Account login = currentAccount();
        if (resultCode == Activity.RESULT_OK && login != null) {
            account = login;
            state = SessionState.OPENED;
            notifyState(SessionState.OPENED, null);
        } else {
            state = SessionState.CLOSED_LOGIN_FAILED;
            notifyState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed"));
        }
        return true;
    }

    public void close() {
        if (state.isClosed()) {
            return;
        }
        state = SessionState.CLOSED;
        account = null;
        notifyState(SessionState.CLOSED, null);
    }

    /** The signed-in user of this open session, else null. */
    GraphUser getUser() {
        Account opened = account;
        return state.isOpened() && opened != null ? opened.user : null;
    }

    /** The friends using the app, of this open session, else null. */
    List<GraphUser> getFriendsUsingApp() {
        Account opened = account;
        return state.isOpened() && opened != null ? opened.friendsUsingApp : null;
    }

    private void notifyState(final SessionState newState, final Exception exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tell(newState, exception);
            }
        });
    }

    private void tell(SessionState newState, Exception exception) {
        StatusCallback current = callback;
        if (current != null) {
            current.call(this, newState, exception);
        }
    }
}

/* Stand-in for the Facebook SDK 3 (a closed service, not reachable from tests): a Graph API
 * request, answered from the account signed in with Session.signIn (see Session). executeAsync()
 * answers on the main thread; a session that is not open answers null. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback userListCallback;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.userListCallback = userListCallback;
    }

    /** Asks for the signed-in user ("/me"). */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    /** Asks for the signed-in user's friends who use the app ("/me/friends"). */
    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    public void executeAsync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Response response = new Response();
                if (userCallback != null) {
                    userCallback.onCompleted(session == null ? null : session.getUser(), response);
                }
                if (userListCallback != null) {
                    List<GraphUser> friends = session == null ? null : session.getFriendsUsingApp();
                    userListCallback.onCompleted(friends == null ? null : new ArrayList<GraphUser>(friends), response);
                }
            }
        });
    }
}

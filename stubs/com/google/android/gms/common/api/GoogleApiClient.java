/*
 * Stand-in for Google Play services' GoogleApiClient (sign-in service, not rebuilt). It connects
 * only while a Play Games account is signed in through the test hook Games.signInForTest(name);
 * no account is signed in until a test does so.
 *
 * connect() posts to the main thread (new Handler(Looper.getMainLooper())). There, with an
 * account, the client becomes connected and every ConnectionCallbacks.onConnected(null) runs;
 * without one, every OnConnectionFailedListener gets a ConnectionResult SIGN_IN_REQUIRED whose
 * resolution is the sign-in screen (Intent action "com.google.android.gms.games.SIGN_IN").
 * connect() while connected or already connecting does nothing. disconnect() leaves the client
 * not connected and drops a connect still pending.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.games.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListeners);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;
    private volatile boolean connecting;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks,
                            List<OnConnectionFailedListener> failedListeners) {
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (Games.getSignedInAccount() != null) {
                    connected = true;
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                } else {
                    Intent signIn = new Intent(SIGN_IN_ACTION);
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
                    for (OnConnectionFailedListener l : failedListeners) {
                        l.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}

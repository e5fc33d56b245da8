/*
 * Tracks connectivity as a broadcast receiver and forwards changes to a single registered
 * callback. The state and callback are kept in static fields, so every receiver instance shares
 * them. Registering a callback resamples the network and fires it immediately with shouldReload
 * false. Later broadcasts fire it with shouldReload true, but only when the connected state
 * actually changes.
 */
package com.galreto.android.titans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatusCentre extends BroadcastReceiver {
    private static final String TAG = "NetworkStatusCentre";
    private static boolean networkConnected = false;
    private static NetworkStatusCallback statusCallback = null;

    public static void setNetworkStatusCallback(NetworkStatusCallback callback) {
        networkConnected = isNetworkAvailable();
        statusCallback = callback;
        runNetworkStatusCallback(networkConnected, false);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean newStatus = isNetworkAvailable();
        // Broadcasts that leave the state unchanged are ignored, so repeated notices do not
        // trigger reloads.
        if (newStatus != networkConnected) {
            networkConnected = newStatus;
            runNetworkStatusCallback(networkConnected, true);
        }
    }
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                App.get().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network counts as disconnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static void runNetworkStatusCallback(boolean isConnected, boolean shouldReload) {
        if (statusCallback != null) {
            Utils.log(TAG, "Running network status callback.");
            statusCallback.run(isConnected, shouldReload);
        } else {
            Utils.log(TAG, "No network status callback found.");
        }
    }

    public interface NetworkStatusCallback {
        void run(boolean isConnected, boolean shouldReload);
    }
}

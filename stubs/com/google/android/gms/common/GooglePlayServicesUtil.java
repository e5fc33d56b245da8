/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (availability check, not rebuilt):
 * Play services always count as available (SUCCESS). getErrorDialog gives null for SUCCESS and a
 * plain AlertDialog naming the code for any other code. showErrorNotification posts nothing.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static void showErrorNotification(int errorCode, Context context) {
    }
}

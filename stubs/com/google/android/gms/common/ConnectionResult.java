/*
 * Stand-in for Google Play services' ConnectionResult (sign-in service, not rebuilt): an error code
 * and, when the failure can be fixed by the user, the screen that fixes it. GoogleApiClient gives
 * SIGN_IN_REQUIRED with the sign-in screen (an Intent with action
 * "com.google.android.gms.games.SIGN_IN") as its resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /** Starts the resolution screen with activity.startActivityForResult; does nothing without one. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startActivityForResult(resolution, requestCode);
        }
    }
}

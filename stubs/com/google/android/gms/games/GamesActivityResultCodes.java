/* Stand-in for Google Play services' GamesActivityResultCodes (Play Games screens, not rebuilt): the result code the project checks. */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}

package com.galreto.android.titans;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Utils {
	private static final String TAG = "Utils";
	
	/**
	 * Reports the exception to Crashlytics, tagged with the user's id.
	 */
	public static void logCrashlytics(Exception exception) {
		try {
			String userID = AuthenticationInfo.getUserID(App.get().getApplicationContext());
			Crashlytics.setUserIdentifier(userID);
			Crashlytics.logException(exception);
		} catch(Exception e) { 
			log(TAG, "Received exception while sending exception to Crashlytics.");
			e.printStackTrace();
		}
	}

	/**
	 * Only logs if we're not in a distribution build.
	 */
	public static void log(String tag, String msg) {
		if(!BuildConfig.FLAVOR.equals("distribution")) {
			Log.d(tag, msg);
		}
	}

}

package com.galreto.android.titans;

import com.crashlytics.android.Crashlytics;

public class Utils {

     /**
      * Tags the report with the stored user id before logging. Any exception raised while
      * reporting is caught here rather than thrown to the caller.
      */
     public static void logCrashlytics(Exception e) {
         try {
             String playerId = AuthenticationInfo.getUserID(App.get().getApplicationContext());
             Crashlytics.setUserIdentifier(playerId);
             Crashlytics.logException(e);
         } catch(Exception ex) {
             ex.printStackTrace();
         }
     }

    /**
     * Does nothing, so messages passed here are discarded.
     */
    public static void log(String tag, String msg) {}
}

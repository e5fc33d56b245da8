/* Stand-in for the Crashlytics crash reporter (a closed service, not reachable from tests):
 * nothing is sent, what the app reports is kept. Host-side readers: getUserIdentifier(),
 * getLoggedExceptions(); reset() forgets everything. */
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static String userIdentifier;
    private static final List<Throwable> loggedExceptions = new ArrayList<Throwable>();

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }

    public static synchronized String getUserIdentifier() {
        return userIdentifier;
    }

    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<Throwable>(loggedExceptions);
    }

    public static synchronized void reset() {
        userIdentifier = null;
        loggedExceptions.clear();
    }
}

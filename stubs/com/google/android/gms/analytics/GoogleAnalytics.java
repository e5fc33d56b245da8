/*
 * Stand-in for Google Play services' GoogleAnalytics (analytics service, not rebuilt). Nothing is
 * sent anywhere. getInstance(context) gives one instance per application (a new Application, as in
 * a new test, gets a new one). Reader for tests: isDryRunEnabled().
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context appContext;
    private volatile boolean dryRun;

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.appContext != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

package com.galreto.android.titans;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.chromium.base.PathUtils;
import org.chromium.base.ResourceExtractor;
import org.chromium.content.app.ContentApplication;

public class App extends ContentApplication {

    private static App instance = null;

    private static String state = "closed";

    private static final String PRIVATE_DATA_DIRECTORY_SUFFIX = "titans";

    private static final String[] MANDATORY_PAK_FILES = { "content_shell.pak", "icudtl.dat" };
    
    public static App get() { return instance; }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        initializeLibraryDependencies();
    }

    public static void activityResumed() {
        state = "foreground";
    }

    public static void activityPaused() {
        state = "background";
    }

    public static String getState() {
        return state;
    }

    private Tracker googleAnalyticsTracker = null;

    public synchronized Tracker getTracker() {
        if(googleAnalyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            if (!BuildConfig.FLAVOR.equals("production") && !BuildConfig.FLAVOR.equals("distribution")) {
                // Enable dry run (not logging to server) for dev/debug builds.
                analytics.setDryRun(true);
            }

            googleAnalyticsTracker = analytics.newTracker(Config.GOOGLE_ANALYTICS_PROPERTY_ID);
            googleAnalyticsTracker.enableAdvertisingIdCollection(true);
            // Enable exception reporting with Google Analytics
            googleAnalyticsTracker.enableExceptionReporting(true);
        }
        return googleAnalyticsTracker;
    }

    // Chromium specific initialization.
    protected void initializeLibraryDependencies() {
        // Explicitly set the pak files that must be extracted.
        ResourceExtractor.setMandatoryPaksToExtract(MANDATORY_PAK_FILES);

        // This suffix distinguishes private data from different instances of ContentShell. It
        // is used to ensure that the webkit data dirs of different packages are disjoint.
        PathUtils.setPrivateDataDirectorySuffix(PRIVATE_DATA_DIRECTORY_SUFFIX);
    }

    @Override
    public void initCommandLine() {
    }
}

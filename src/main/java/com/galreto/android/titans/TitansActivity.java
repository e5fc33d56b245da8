/*
 * onCreate wires the event logger, sign-in, purchases, notifications, the package downloader and a
 * JSON cache, then exposes the native bridge and cache to the page by name and reloads the page
 * whenever the network reports a connection. Lifecycle hooks feed the logger: each pause sends and
 * backs up events, and destroy stops its scheduler. Calls into the page go through
 * callPageFunction on the UI thread. packageScreens, keyed by package name, is shared by
 * showPackageScreen and closePackageScreen, so a screen closed by its package or by its timeout is
 * dismissed once.
 */
package com.galreto.android.titans;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.Session;
import com.galreto.android.titans.cache.JSONCache;
import com.galreto.android.titans.notifications.NotificationRegistrar;
import com.galreto.android.titans.payments.PurchaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher activity: starts the native services and shows the game page in the web view.
 */
public class TitansActivity extends Activity {
    private static final String TAG = "TitansActivity";

    // Memory (characters) and disk (bytes) limit of the page's JSON cache
    private static final int JSON_CACHE_SIZE = 5 * 1024 * 1024;

    public PurchaseManager purchaseManager;
    public NotificationRegistrar notificationRegistrar;

    private UkenWebView webView;
    private JSONCache jsonCache;
    /**
     * Created during construction on the main thread, where Android builds activities; it is used
     * only to delay the package screen timeout.
     */
    private Handler handler = new Handler();
    // The loading screen showing for each package; one at a time per package.
    private HashMap<String, ProgressDialog> packageScreens = new HashMap<String, ProgressDialog>();

    // Seconds after which a package loading screen closes by itself; 0 keeps it until the package
    // is downloaded or fails.
    private int packageScreenTimeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialized first because its language code is read below when building the package
        // request.
        LocalizationHelper.getInstance().init(this);

        // These static fields are read on every send, so they are set before init(); init() must
        // also come before the restore, which sends at once using the client and handler that
        // init() creates.
        EventLogger.serverBaseURL = Config.TEMP_BASEURL;
        EventLogger.serverPathURL = Config.LOGGING_PATH;
        EventLogger.userID = AuthenticationInfo.getUserID(this);
        EventLogger.getInstance().init();
        EventLogger.getInstance().restoreStatisticsLogFromFile();

        FacebookManager.getInstance().init(this, new ArrayList<String>());
        GameServiceManager.getInstance().init(this);

        purchaseManager = new PurchaseManager(this, Config.TEMP_TREASURER_URL, Config.GOOGLE_PLAY_PUBLIC_KEY);

        notificationRegistrar = new NotificationRegistrar(Config.TEMP_BASEURL, Config.GOOGLE_SENDER_ID);
        notificationRegistrar.handleNotificationClick(getIntent().getExtras());

        PackageDownloader.getInstance().init(this, Config.DEBUG_PACKAGE_DOWNLOADER);
        HashMap<String, String> userData = new HashMap<String, String>();
        userData.put("user_id", AuthenticationInfo.getUserID(this));
        userData.put("credential_token", AuthenticationInfo.getCredentialToken(this));
        String language = LocalizationHelper.getInstance().getLanguageCode();
        // With no language chosen in the app, the device locale's code is sent instead.
        userData.put("language", language != null ? language : LocalizationHelper.getInstance().getLanguageCodeFromDeviceLocale());
        PackageDownloader.getInstance().requestRecommendedPackages(Config.TEMP_BASEURL, userData, new PackageDownloader.RecommendedPackagesCallback() {
            @Override
            public void run(HashMap<String, PackageDownloader.Package> packages, PackageDownloader.PackageError error) {
                if (packages != null) {
                    // On success the map's values become a list for the downloader; on failure
                    // packages is null and only the error message is logged.
                    PackageDownloader.getInstance().updatePackageList(new ArrayList<PackageDownloader.Package>(packages.values()), null);
                } else {
                    Utils.log(TAG, "Recommended packages request failed: " + error.errorMessage);
                }
            }
        });

        // Kept under the app's cache directory, which the system may clear when storage runs low.
        jsonCache = new JSONCache(JSON_CACHE_SIZE, new File(getCacheDir(), "JSONCache").getPath());

        webView = new UkenWebView(this, this);
        new WebViewActionHandler().setupURLFilters(this);
        // Keys are the objects and values the names the page uses to reach them.
        HashMap<Object, String> interfaces = new HashMap<Object, String>();
        interfaces.put(new NativeInterface(this), "NativeInterface");
        interfaces.put(jsonCache, "JSONCache");
        webView.initializeWebView(this, interfaces, null, null);
        setContentView(webView);

        // Loads the game at start when connected, and again whenever the connection comes back.
        NetworkStatusCentre.setNetworkStatusCallback(new NetworkStatusCentre.NetworkStatusCallback() {
            @Override
            public void run(boolean isConnected, boolean shouldReload) {
                // shouldReload is ignored: every report of a connection reloads the page, even one
                // already loaded.
                if (isConnected) {
                    hardReload();
                }
            }
        });

        DeviceInfo.fetchAndroidAdvertisingId(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.activityPaused();
        // Sends the open batch, then writes every pending batch, in-flight ones included, to the
        // backup file that the next onCreate restores.
        EventLogger.getInstance().sendStatisticsToServerAndBackup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session facebookSession = Session.getActiveSession();
        // The purchase manager sees the result first; the Facebook session gets it only if that
        // declines and a session is active, and game services only when neither claims it.
        if (!purchaseManager.onActivityResult(requestCode, resultCode, data)
                && (facebookSession == null || !facebookSession.onActivityResult(this, requestCode, resultCode, data))) {
            GameServiceManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        purchaseManager.cleanup();
        // Stops the logger's timed sends; a later onCreate calls init(), which builds a new
        // scheduler because cleanup() nulled the old one.
        EventLogger.getInstance().cleanup();
        super.onDestroy();
    }

    public void connectWithFacebook(String payload) {
        // The payload is placed inside a single-quoted string in the script.
        callPageFunction("connectWithFacebook('" + payload + "')");
    }

    public void facebookFriends(String payload) {
        callPageFunction("facebookFriends('" + payload + "')");
    }

    public void gameServiceAuthenticated(boolean authenticated, boolean requested) {
        callPageFunction("gameServiceAuthenticated(" + authenticated + ", " + requested + ")");
    }

    private void callPageFunction(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because these bridge methods can be reached from other
                // threads; with a null callback the script's return value is dropped.
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public void clearJsonCache() {
        jsonCache.clear();
    }

    /**
     * Loads the game page again.
     */
    public void hardReload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.load(Config.TEMP_BASEURL, null);
            }
        });
    }

    public void setPackageScreenTimeout(int seconds) {
        packageScreenTimeout = seconds;
    }

    public void addPackageToQueue(String packageName, boolean showLoader, int priority) {
        // Only queues the package; nothing downloads until startDownloads(), which downloadPackage
        // calls right after.
        PackageDownloader.getInstance().downloadPackageWithPriority(packageName, priority);
        if (showLoader) {
            showPackageScreen(packageName);
        }
    }

    public void startDownloads() {
        PackageDownloader.getInstance().startDownloads();
    }

    public void downloadPackage(String packageName, boolean showLoader, int priority) {
        addPackageToQueue(packageName, showLoader, priority);
        startDownloads();
    }

    /**
     * Shows a loading screen with the package's progress until it is downloaded or fails, or until
     * the package screen timeout has passed.
     */
    private void showPackageScreen(final String packageName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A repeat request for a package whose screen is open adds nothing, so each open
                // screen has one observer and at most one timeout.
                if (packageScreens.containsKey(packageName)) {
                    return;
                }
                final ProgressDialog screen = new ProgressDialog(TitansActivity.this);
                screen.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                screen.setMessage(getString(R.string.loading_content));
                // Not cancelable, so only the package's final status or the timeout closes it.
                screen.setCancelable(false);
                screen.setMax(100);
                screen.show();
                packageScreens.put(packageName, screen);

                final PackageDownloader.PackageObserver observer = new PackageDownloader.PackageObserver() {
                    @Override
                    public void statusChanged(String name, int status) {
                        // Other statuses leave the screen open.
                        if (status == PackageDownloader.PACKAGE_STATUS_DOWNLOADED || status == PackageDownloader.PACKAGE_STATUS_ERROR) {
                            closePackageScreen(screen, name, this);
                        }
                    }

                    @Override
                    public void downloadProgress(String name, final float progress) {
                        // Progress can be reported off the UI thread, so the dialog update is
                        // posted.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress runs from 0 to 1 against a max of 100; 0.425 becomes 42
                                // because the cast truncates.
                                screen.setProgress((int) (progress * 100));
                            }
                        });
                    }
                };
                PackageDownloader.getInstance().registerObserver(packageName, observer);

                if (packageScreenTimeout > 0) {
                    // Multiplying by 1000L keeps the delay in long arithmetic, so 5 seconds
                    // becomes 5000 ms with no int overflow.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the package already closed this screen, or a newer screen
                            // replaced it, the identity check in closePackageScreen makes this a
                            // no-op.
                            closePackageScreen(screen, packageName, observer);
                        }
                    }, packageScreenTimeout * 1000L);
                }
            }
        });
    }

    private void closePackageScreen(final ProgressDialog screen, final String packageName, final PackageDownloader.PackageObserver observer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen already closed (by its package, or by its timeout) is left alone.
                if (packageScreens.get(packageName) == screen) {
                    packageScreens.remove(packageName);
                    // The observer is removed here, so a later status change for this package
                    // cannot reach a dismissed screen.
                    PackageDownloader.getInstance().removeObserver(packageName, observer);
                    screen.dismiss();
                }
            }
        });
    }
}

/*
 * Groups application-wide settings as public static fields: log tag, game server addresses,
 * logging path, keys for third-party services, screen-size labels, screen names, default Chromium
 * switches and the preferences file name. The fields are not final, so code can reassign them at
 * runtime.
 */
package com.galreto.android.titans;

public class BaseConfig {

    // Name of the application, also used as the log tag.
    public static String TAG = "Titans";

    public static String GAME_NAME_CONSTANT = "titans";

    /**
     * The host appears again without its scheme on the next line, so changing one address means
     * changing the other to match.
     */
    public static String TEMP_BASEURL = "https://game-server.example";
    public static String TEMP_BASEURL_NO_PROTOCOL = "game-server.example";

    /**
     * A full endpoint under the same host as TEMP_BASEURL; it is not built from that field, so it
     * must be edited separately.
     */
    public static String TEMP_TREASURER_URL = "https://game-server.example/store/payments/google_play/create";

    public static String LOGGING_PATH = "logs/native_log";

    // Keys for third-party services
    public static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    public static String GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID";
    public static String GOOGLE_ANALYTICS_PROPERTY_ID = "YOUR_GOOGLE_ANALYTICS_PROPERTY_ID";
    public static String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static boolean DEBUG_PACKAGE_DOWNLOADER = true;

    /**
     * Screen density labels kept as plain strings.
     */
    public static String SCREEN_TYPE_1X = "1X";
    public static String SCREEN_TYPE_2X = "2X";
    public static String SCREEN_TYPE_4X = "4X";

    // Names of various screens/views in the application
    public static String SCREEN_NAME_VIDEO = "Intro Video";
    /**
     * Each screen name is a fixed label; renaming one changes the string every consumer of that
     * field sees.
     */
    public static String SCREEN_NAME_NETWORK_DOWN = "No Network Connection";
    public static String SCREEN_NAME_PACKAGE_DOWNLOADER = "Package Downloader";
    public static String SCREEN_NAME_GAME_WEBVIEW = "Game WebView";
    public static String SCREEN_NAME_SPLASH = "Splash Screen";
    public static String SCREEN_NAME_SERVER_UNAVAILABLE = "Server Unavailable";
    public static String SCREEN_NAME_DEAD_RENDERER = "Dead Renderer";

    // Chromium command line switches that are always inserted when initializing the application
    public static String[] DEFAULT_CHROMIUM_SWITCHES = new String[] {"--disable-pull-to-refresh-effect"};

    /**
     * Changing this name points every read at a different preferences file, so values stored under
     * the old name are no longer found.
     */
    public static String SHARED_PREFS_KEY = "CTP_PREFS";
}

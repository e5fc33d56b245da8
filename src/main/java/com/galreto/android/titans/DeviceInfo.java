/*
 * Gathers device, locale and app details as strings, reading them on demand from the Android
 * framework, package manager and system services. Most getters catch failures and return null or
 * "0" instead of throwing; the package-manager getters throw NameNotFoundException instead. The
 * advertising id is the exception to on-demand reads: fetchAndroidAdvertisingId loads it on a
 * background thread and caches it in shared preferences, and getAndroidAdvertisingId only reads
 * that cache, so it returns null until a fetch has stored an id.
 */
package com.galreto.android.titans;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

    private static String TAG = "DeviceInfo";

    /**
     * Reads the default display size in pixels and returns the vertical extent as a decimal
     * string, for example 1920 becomes "1920".
     */
    static public String getSystemHeight(Activity activity) {
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        return Integer.toString(displaySize.y);
    }

    static public String getSystemWidth(Activity activity) {
        Point displaySize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
        return Integer.toString(displaySize.x);
    }

    /**
     * Any exception from the telephony service, such as one raised when the needed permission is
     * not granted, is logged and yields null.
     */
    static public String getDevicePhoneId(Context context) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = null;

        try {
            deviceId = tManager.getDeviceId();
        } catch (Exception e) {
            Utils.log(Config.TAG, e.getMessage());
        }
        return deviceId;
    }

    /**
     * Returns null when the Wi-Fi service gives no MAC address or throws, and also when hashing
     * fails, since shaMacAddress keeps its initial null.
     */
    static public String getHashedDeviceMacAddress(Context context) {
        String shaMacAddress = null;
        String macAddress;

        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();

            if (macAddress == null) {
                return null;
            }
        } catch (Exception e) {
            Utils.log(Config.TAG, e.getMessage());
            return null;
        }

        try {
            // Hash the MAC address with SHA1
            shaMacAddress = AeSimpleSHA1.SHA1(macAddress);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return shaMacAddress;
    }

    /**
     * Never returns null: a missing id or any exception gives "0".
     */
    static public String getAndroidId(Context context) {
        String androidId;
        try	{
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "0";
            }
        }
        catch (Exception e) {
            androidId = "0";
        }
        return androidId;
    }

    static public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    static public String getDeviceString() {
        return android.os.Build.DEVICE;
    }

    static public String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    static public String getSystemName() {
        return android.os.Build.PRODUCT;
    }

    static public String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * VERSION.SDK is the API level in string form.
     */
    static public String getSystemSDKVersion() {
        return android.os.Build.VERSION.SDK;
    }

    static public String getLocaleCountryCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    static public  String getLocaleLanguageCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage();
    }

    /**
     * Uses the default display name in the default locale, which is the long form of the zone
     * name.
     */
    static public String getLocaleTimeZone() {
        return TimeZone.getDefault().getDisplayName();
    }

    /**
     * getRawOffset is in milliseconds and ignores daylight saving; dividing by 1000 gives seconds,
     * so 19800000 ms becomes "19800".
     */
    static public String getLocaleTimeGMTOffsetString() {
        int timeOffset = TimeZone.getDefault().getRawOffset()/1000;
        return Integer.toString(timeOffset);
    }

    /**
     * The package-manager getters throw NameNotFoundException to the caller rather than returning
     * a default.
     */
    static public String getAppName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager= context.getPackageManager();
        ApplicationInfo applicationInfo= packageManager.getApplicationInfo(context.getPackageName(), 0);
        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    static public int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager= context.getPackageManager();
        PackageInfo packageInfo= packageManager.getPackageInfo(context.getPackageName(),0);
        return packageInfo.versionCode;
    }

    static public String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager= context.getPackageManager();
        PackageInfo packageInfo= packageManager.getPackageInfo(context.getPackageName(),0);
        return packageInfo.versionName;
    }

    /**
     * Runs the blocking lookup off the caller's thread; the cached id is readable through
     * getAndroidAdvertisingId only after this thread has stored it.
     */
    static public void fetchAndroidAdvertisingId(final Context context, final Runnable fetchComplete) {
       new Thread(new Runnable() {
            @Override
            public void run() {
                // This call can block - should not be done on UI thread
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // A null result leaves any id stored by an earlier fetch unchanged.
                    if (adInfo != null) {
                        SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("aid", adInfo.getId());
                        editor.commit();
                    }
                }  catch (IOException e) {
                    // Only an IOException is logged as a statistic; the next two cases show a
                    // system error notification built from the current availability code.
                    EventLogger.getInstance().logStatistic("google_play_services_unavailable", "application", null);
                } catch (GooglePlayServicesRepairableException e) {
                    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    GooglePlayServicesUtil.showErrorNotification(errorCode, context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    GooglePlayServicesUtil.showErrorNotification(errorCode, context);
                } catch (Exception e) {
                    // Any other exception is passed to Utils.logCrashlytics and the callback still
                    // runs.
                    Utils.logCrashlytics(e);
                }

                // The callback runs on the main thread whether or not the fetch succeeded, so it
                // must read the cache to tell the outcome.
                if (fetchComplete != null) {
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchComplete.run();
                        }
                    });
                }
            }
        }).start();
    }

    static public String getAndroidAdvertisingId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        return preferences.getString("aid", null);
    }

    /**
     * Builds a string shaped as name/version (Model: m; System: product Android release; Locale:
     * l; TimeOffset: seconds (zone)) and returns null if any part throws, such as the package
     * lookup for the version name.
     */
    static public String getUserAgent(Context context) {
        String userAgentString = null;
        try {
            userAgentString = context.getString(R.string.app_name) + "/" +
                getAppVersionName(context) +
                " (Model: " + getDeviceModel() +
                "; System: " + getSystemName() + " Android " + getSystemVersion() +
                "; Locale: " + Locale.getDefault().toString() +
                "; TimeOffset: " + getLocaleTimeGMTOffsetString() + " (" + getLocaleTimeZone() + "))";
        } catch (Exception e) {
            Utils.log(TAG, "Received an exception while attempting to get the user agent string: " + e);
        }
        return userAgentString;
    }
}

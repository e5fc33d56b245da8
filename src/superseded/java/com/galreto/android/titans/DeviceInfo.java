/*
 * Static helpers that read device, screen, locale, time zone and app-package facts, returning most
 * of them as strings. Each getter stands alone and keeps no state, except the advertising id.
 * fetchAndroidAdvertisingId looks that id up on a new thread and stores it in shared preferences
 * under "aid". getAndroidAdvertisingId only reads that stored value back, so it returns null until
 * a fetch has succeeded. Several getters turn failures into null or "0", while the three
 * app-package getters pass NameNotFoundException to the caller.
 */
package com.galreto.android.titans;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

	/**
	 * Pixel size comes from Display.getSize on the activity's window display, as a decimal string,
	 * so a 1920-pixel-tall display gives "1920".
	 */
	public static String getSystemHeight(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);
		return Integer.toString( point.y );
	}

	public static String getSystemWidth(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);
		return Integer.toString( point.x );
	}

	/**
	 * Any exception from the telephony lookup is logged and the method returns null instead of
	 * throwing.
	 */
	public static String getDevicePhoneId(Context context) {
        String phoneId = null;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
		try {
			phoneId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Utils.log(Config.TAG, e.getMessage());
		}
        return phoneId;
	}

	/**
	 * The result is an SHA-1 hash of the MAC computed by AeSimpleSHA1, never the raw address. It
	 * returns null when the Wi-Fi lookup throws or yields no MAC, and also when hashing fails
	 * (those exceptions are only printed).
	 */
	public static String getHashedDeviceMacAddress(Context context) {
        String mac = null;
		try {
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			mac = info.getMacAddress();
			if (mac == null) {
				return null;
			}
		} catch (Exception e) {
			Utils.log(Config.TAG, e.getMessage());
            return null;
		}
        String hashedMac = null;
        try {
            hashedMac = AeSimpleSHA1.SHA1(mac);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
		return hashedMac;
	}

	public static String getAndroidId(Context context) {
        String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// "0" covers both a null lookup and a thrown exception, so callers never receive null
			// from this method.
			if (androidId == null) { androidId = "0"; }

		} catch (Exception e) {
			androidId = "0";
		}
		return androidId;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getSystemName() {
		return Build.PRODUCT;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getSystemSDKVersion() {
		// Build.VERSION.SDK is the API level held as a string.
		return Build.VERSION.SDK;
	}

	public static String getLocaleCountryCode(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The locale comes from the resources configuration rather than Locale.getDefault(); the
        // country is an empty string when that locale has none.
        Locale locale = config.locale;
		String countryIso = locale.getCountry();
		return countryIso;
	}

	public static String getLocaleLanguageCode(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = config.locale;
		String language = locale.getLanguage();
		return language;
	}

	public static String getLocaleTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		// TimeZone.getDisplayName() returns the long standard-time name in the default locale,
		// even while daylight saving is in effect.
		String displayName = tz.getDisplayName();
		return displayName;
	}

	public static String getLocaleTimeGMTOffsetString() {
		TimeZone tz = TimeZone.getDefault();
		// The raw offset excludes daylight saving and is in milliseconds, so dividing by 1000
		// gives seconds: UTC+5:30 is 19800000 ms and becomes "19800", and UTC-5 gives "-18000".
		int offset = tz.getRawOffset() / 1000;
		String offsetStr = Integer.toString( offset );
		return offsetStr;
	}

	public static String getAppName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
		// Looks up this app's own package with no flags; NameNotFoundException propagates to the
		// caller.
		ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
		String appName = pm.getApplicationLabel(ai).toString();
		return appName;
	}

	public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		int appVersionCode = pi.versionCode;
		return appVersionCode;
	}

	public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		String appVersionName = pi.versionName;
		return appVersionName;
	}


    /**
     * Fetches the value of the advertising id in a background thread, stores it in shared preferences, and calls
     * (fetchComplete) when it is done or retrieval fails.
     */
	public static void fetchAndroidAdvertisingId(final Context context, final Runnable fetchComplete) {
		// AdvertisingIdClient.getAdvertisingIdInfo blocks, so the lookup runs on a fresh
		// background thread and this method returns immediately.
		Thread fetchIdTask = new Thread(new Runnable() {
			public void run() {
	            try {
	            	AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (adInfo != null) {
		            	SharedPreferences prefs = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("aid", adInfo.getId());
						// commit writes synchronously, which is acceptable here because the code
						// already runs off the caller's thread.
						editor.commit();
					}
	            } catch (GooglePlayServicesRepairableException e) {
	        		// Both Play services exceptions are handled the same way: the current
	        		// availability status is queried and the system error notification for it is
	        		// shown.
	        		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	            	GooglePlayServicesUtil.showErrorNotification(isAvailable, context);
	            } catch (GooglePlayServicesNotAvailableException e) {
	        		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	            	GooglePlayServicesUtil.showErrorNotification(isAvailable, context);
	            } catch (Exception e) {
	            	Utils.logCrashlytics(e);
	            }
                // fetchComplete runs after every outcome, success or failure, and runs on the
                // background thread, so a callback that touches the UI must post back itself.
                if (fetchComplete != null) {
                    fetchComplete.run();
                }
			}
		});
		fetchIdTask.start();
	}

	public static String getAndroidAdvertisingId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		// This returns null until a fetchAndroidAdvertisingId call has stored an id.
		String aId = prefs.getString("aid", null);
		return aId;
	}

}

/*
 * Reads and writes the stored credential token and user id in the app's private shared
 * preferences, and builds a Base64-encoded JSON summary of device details from DeviceInfo.
 */
package com.galreto.android.titans;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationInfo {

    public static String getCredentialToken(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        // Returns null until setCredentialToken has stored a value.
        return preferences.getString("credential_token", null);
    }

    public static void setCredentialToken(Context context, String token) {

        SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("credential_token", token);
        // commit() writes to disk synchronously, so the value is persisted before this method
        // returns.
        editor.commit();
    }

    public static String getUserID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        return preferences.getString("user_id", null);
    }

    /**
     * Uses the same preferences file as the token, so both survive together until the app's data
     * is cleared.
     */
    public static void setUserID(Context context, String userID) {
        SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_id", userID);
        editor.commit();
    }

    /**
     * Each value comes from DeviceInfo. org.json's put drops the key when the value is null, so a
     * null phone id or MAC hash leaves that key absent rather than null.
     */
    public static String getUsysDeviceInfo(Activity activity) {
        JSONObject deviceInfo = new JSONObject();

        try {
            deviceInfo.put("odin", DeviceInfo.getHashedDeviceMacAddress(activity));
            deviceInfo.put("phone_id", DeviceInfo.getDevicePhoneId(activity));
            deviceInfo.put("android_id", DeviceInfo.getAndroidId(activity));
            deviceInfo.put("device_manufacturer", DeviceInfo.getDeviceManufacturer());
            deviceInfo.put("device_model", DeviceInfo.getDeviceModel());
            deviceInfo.put("device_string", DeviceInfo.getDeviceString());
            deviceInfo.put("system_width", DeviceInfo.getSystemWidth(activity));
            deviceInfo.put("system_height", DeviceInfo.getSystemHeight(activity));
            deviceInfo.put("system_version", DeviceInfo.getSystemVersion());

            // Present only after DeviceInfo.fetchAndroidAdvertisingId has finished and saved an
            // id; before that, the key is left out.
            String aid = DeviceInfo.getAndroidAdvertisingId(activity);
            if(aid != null) {
                deviceInfo.put("aid", aid);
            }
        } catch (JSONException e) {
            Utils.log("DeviceInfo", "Error generating usys_device_info " + e);
            // Callers get null, not a partial encoding, if any put fails.
            return null;
        }

        // Bytes use the platform default charset, and NO_WRAP keeps the output on a single line
        // with no newline characters.
        return Base64.encodeToString(deviceInfo.toString().getBytes(), Base64.NO_WRAP);
    }
}

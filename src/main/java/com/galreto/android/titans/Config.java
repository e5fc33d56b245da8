package com.galreto.android.titans;

/**
 * The build's configuration: BaseConfig holds the values, this class adds the ones only the
 * activity needs.
 */
public class Config extends BaseConfig {

    // Public key of the app's Google Play billing listing (base64)
    public static String GOOGLE_PLAY_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
}

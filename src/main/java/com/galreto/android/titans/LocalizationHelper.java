/*
 * Keeps the app's chosen language. setLanguage applies a language code to an activity's resources
 * and saves it in shared preferences, and init re-applies the saved code, doing nothing when none
 * was saved. A code is either a bare language such as "fr" or a language and country joined by a
 * hyphen such as "pt-br".
 */
package com.galreto.android.titans;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocalizationHelper {
    private static final String LOCALIZATION_LANGUAGE_CODE = "LocalizationLanguageCode";

    private static LocalizationHelper instance = new LocalizationHelper();

    public static LocalizationHelper getInstance() {return instance; }

    private LocalizationHelper() {}

    public void init(Activity activity) {
        String currentLanguage = getLanguageCode();
        if (currentLanguage != null) setLanguage(activity, currentLanguage);
    }

    public String getLanguageCode() {
        SharedPreferences prefs = App.get().getSharedPreferences(Config.SHARED_PREFS_KEY, App.MODE_PRIVATE);
        // Returns null until setLanguage has run at least once.
        return prefs.getString(LOCALIZATION_LANGUAGE_CODE, null);
    }

    public String getLanguageCodeFromDeviceLocale() {
        String languageCode = Locale.getDefault().getLanguage();
        // For Portuguese and Chinese the full locale is kept, lowercased and hyphenated, so pt_BR
        // becomes "pt-br". Other languages return only the language code.
        if (languageCode.equals("pt") || languageCode.equals("zh")) {
            languageCode = Locale.getDefault().toString().toLowerCase().replace("_","-");
        }
        return languageCode;
    }

    public void setLanguage(Activity activity, String languageCode) {
        Locale newLocale;
        if (languageCode.contains("-")) {
            // A code such as "pt-br" becomes Locale("pt", "br"), and only the first two parts are
            // used.
            String[] languageCodeAndCountry = languageCode.split("-");
            newLocale = new Locale(languageCodeAndCountry[0], languageCodeAndCountry[1]);
        } else {
            newLocale = new Locale(languageCode);
        }

        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.locale = newLocale;
        // The resources now load strings for the new locale. onConfigurationChanged then lets the
        // activity refresh what it shows.
        res.updateConfiguration(conf, dm);
        activity.onConfigurationChanged(conf);

        SharedPreferences prefs = App.get().getSharedPreferences(Config.SHARED_PREFS_KEY, App.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOCALIZATION_LANGUAGE_CODE, languageCode);
        editor.commit();
    }
}

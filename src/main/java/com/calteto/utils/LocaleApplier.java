package com.calteto.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language chosen in the settings to a screen's resources as it is created. An empty
 * choice means the device's language.
 */
public class LocaleApplier {

    public static void apply(Activity activity) {
        String language = PreferenceManager.getDefaultSharedPreferences(activity).getString("language", "");
        Locale locale = language.isEmpty()
                ? Resources.getSystem().getConfiguration().locale
                : new Locale(language);

        Resources resources = activity.getResources();
        // A copy, so the live configuration object is not altered before updateConfiguration
        // applies it.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

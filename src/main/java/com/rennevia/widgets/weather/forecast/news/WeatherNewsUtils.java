/*
 * Reads and writes the daily weather news switch in the default shared preferences.
 */
package com.rennevia.widgets.weather.forecast.news;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The daily weather news setting, a boolean preference that is on until the user turns it off.
 */
public class WeatherNewsUtils {

    private static final String KEY_WEATHER_NEWS = "KEY_WEATHER_NEWS_ENABLED";

    public static boolean isNewsEnabled(Context context) {
        // Returns true when the key was never written, so news is on until setNewsEnabled(false)
        // runs.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WEATHER_NEWS, true);
    }

    public static void setNewsEnabled(Context context, boolean enabled) {
        // apply writes to disk in the background, and the in-memory value that isNewsEnabled reads
        // changes at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_WEATHER_NEWS, enabled).apply();
    }
}

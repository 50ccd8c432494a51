/*
 * Wraps the app's default SharedPreferences with typed getters and setters, plus Gson conversion
 * for whole objects stored as JSON strings. Writes go through apply, so they reach disk
 * asynchronously. Most methods are static, but the boolean ones need an instance, which holds no
 * state. A few named accessors fix the keys for the location lookup key, widget update ids and
 * radar overlay types.
 */
package com.rennevia.widgets.weather.forecast.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.rennevia.widgets.weather.forecast.utils.radar.RadarHelper;

import java.lang.reflect.Type;

public class PreferenceHelper {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringKey(String key, Context context) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // Missing keys read as 0.
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public boolean getBooleanSPR(String key, Context context) {
        // Missing keys read as false.
        return getBooleanSPR(key, context, false);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // A new Gson is made per call, and the object is stored as a JSON string under the key. A
        // null object is stored as the string "null".
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        // A missing key gives null without parsing. Malformed JSON makes Gson throw, and that
        // exception is not caught here.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    /**
     * Marks the stored weather of the place saved under this key as to be fetched again.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, String key) {
        // The flag is stored under the place's key itself, in the default preferences.
        getPreferences(context).edit().putBoolean(key, true).apply();
    }

    public static String getApiKeyFindLocation(Context context) {
        // An empty string means no key has been stored.
        return getPreferences(context).getString("KEY_API_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("KEY_API_FIND_LOCATION", apiKey, context);
    }

    public static String getWidgetIDUpdateDate(Context context) {
        return getPreferences(context).getString("KEY_WIDGET_ID_UPDATE_DATE", "");
    }

    public static void saveWidgetIDUpdateDate(Context context, String value) {
        saveStringSPR("KEY_WIDGET_ID_UPDATE_DATE", value, context);
    }

    /**
     * Overlay type of the radar screen; RadarHelper.DEFAULT_RADAR_TYPE until one is stored.
     */
    public static String getRadarType(Context context) {
        return getPreferences(context).getString("KEY_RADAR_TYPE", RadarHelper.DEFAULT_RADAR_TYPE);
    }

    /**
     * Overlay type of the small radar map on the home page.
     */
    public static String getRadarHomeScreenType(Context context) {
        return getPreferences(context).getString("KEY_RADAR_HOME_SCREEN_TYPE", RadarHelper.DEFAULT_RADAR_TYPE);
    }
}

/*
 * Assembles the place list from the stored current location and Preference's saved places. It also
 * keeps weather as Gson JSON in two private preference files, one for forecasts and one for hourly
 * data. A single lazily created instance holds the Gson used by read and write. Reads return null
 * on a missing key or unparsable JSON, and writes are applied asynchronously.
 * clearOldDataOfHourlyWeather prunes the hourly file by parsing its keys as times in seconds.
 */
package com.rennevia.widgets.weather.forecast.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.Map;

/**
 * The place list the pages and widgets show (current location first, then the saved places) and
 * the weather cache: forecasts keyed by "lat,lng" and one day's hours keyed by that day's time.
 */
public class ApplicationModules {

    /**
     * Preference key marked true whenever the current location changes, so its weather is due
     * again.
     */
    public static final String IS_NEED_UPDATE_CURRENT = "IS_NEED_UPDATE_CURRENT";
    private static final String WEATHER_CACHE = "com.rennevia.widgets.weather.forecast.WEATHER_CACHE";
    private static final String HOURLY_CACHE = "com.rennevia.widgets.weather.forecast.HOURLY_WEATHER_CACHE";
    /**
     * Hourly entries of days that ended more than this long ago are dropped: 24 hours in seconds.
     */
    private static final long HOURLY_KEEP_SECONDS = 24 * 60 * 60;
    /**
     * Created on the first getInstants call. Because that method is synchronized, two threads
     * cannot create two instances.
     */
    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The stored current location (always marked isCurrentAddress), or null before the app's first
     * start.
     */
    public static Address getCurrentAddress(Context context) {
        // Read from the default preferences under KEY_OBJECT_ADDRESS through Gson.
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), context);
        if (address != null) {
            // The flag is set on each read rather than taken from the stored JSON.
            address.isCurrentAddress = true;
        }
        return address;
    }

    /**
     * The stored current location first, then the saved places; empty before the app has started
     * with no place saved. Until the current location is found it is an entry with
     * isCurrentAddress and no geometry, which asks callers to detect it.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = new ArrayList<>();
        Address current = getCurrentAddress(context);
        if (current != null) {
            list.add(current);
        }
        // Saved places come after the current location, so index 0 is the current location
        // whenever one is stored.
        list.addAll(Preference.getAddressList(context));
        return list;
    }

    private static SharedPreferences cache(Context context, String name) {
        // The application context keeps the preference lookup from depending on a short-lived
        // activity.
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private WeatherEntity read(Context context, String name, String key) {
        // A null context or key reads as a cache miss.
        if (context == null || key == null) return null;
        String json = cache(context, name).getString(key, null);
        try {
            return json == null ? null : gson.fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    private void write(Context context, String name, String key, WeatherEntity entity) {
        // Null input is ignored, so nothing overwrites an existing entry with null.
        if (context == null || key == null || entity == null) return;
        // apply writes to disk in the background, while a read right after already sees the new
        // value in memory.
        cache(context, name).edit().putString(key, gson.toJson(entity)).apply();
    }

    /**
     * The cached forecast saved under this "lat,lng" key, or null.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        return read(context, WEATHER_CACHE, key);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity entity) {
        write(context, WEATHER_CACHE, key, entity);
    }

    /**
     * The cached hours of the day starting at this time (seconds), saved by saveHourlyWeatherData
     * under String.valueOf(time).
     */
    public WeatherEntity getHourlyWeatherData(Context context, long time) {
        // The key must match the tag given to saveHourlyWeatherData exactly: time 1700000000 reads
        // the key "1700000000".
        return read(context, HOURLY_CACHE, String.valueOf(time));
    }

    public void saveHourlyWeatherData(Context context, String tag, WeatherEntity entity) {
        write(context, HOURLY_CACHE, tag, entity);
    }

    /**
     * Drops the hourly entries of days more than a day in the past, and entries whose key is not
     * a time.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        if (context == null) return;
        SharedPreferences prefs = cache(context, HOURLY_CACHE);
        // Now in seconds minus one day. With now at 1,000,000 s the limit is 913,600, so an entry
        // keyed 900,000 is removed.
        long limit = System.currentTimeMillis() / 1000 - HOURLY_KEEP_SECONDS;
        // One editor collects every removal and applies them once after the loop, so the map from
        // getAll is not changed while it is walked.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            long time;
            try {
                time = Long.parseLong(entry.getKey());
            } catch (NumberFormatException e) {
                // A key that is not a number falls below every limit and is removed.
                time = Long.MIN_VALUE;
            }
            if (time < limit) editor.remove(entry.getKey());
        }
        editor.apply();
    }
}

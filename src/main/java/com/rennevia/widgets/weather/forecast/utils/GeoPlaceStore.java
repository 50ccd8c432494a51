/*
 * Keeps GeoPlace objects and the country text in the app's preferences through PreferenceHelper,
 * one entry for each coordinate pair.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.GeoPlace;

/**
 * Remembers the names found for a point, keyed by its coordinates rounded to four decimals
 * ("#.####", as the callers format them), so a failed lookup there can still be answered.
 */
public class GeoPlaceStore {

    private static final String KEY_PREFIX = "KEY_GEO_PLACE_";

    private static String key(String latitude, String longitude) {
        // Coordinates are joined as given, e.g. ("48.8566", "2.3522") gives
        // KEY_GEO_PLACE_48.8566,2.3522. The same point written as different text, such as "1.5"
        // and "1.5000", gets two keys.
        return KEY_PREFIX + latitude + "," + longitude;
    }

    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        // Saving again for the same coordinates replaces the earlier place.
        PreferenceHelper.saveObjectSPR(geoPlace, key(geoPlace.latitude, geoPlace.longitude), context);
    }

    /**
     * The place saved for these rounded coordinates, or null.
     */
    public static GeoPlace findGeoPlace(Context context, String latitude, String longitude) {
        // The TypeToken supplies the runtime type that Gson needs to read the stored object back
        // as a GeoPlace.
        return (GeoPlace) PreferenceHelper.getObjectSPR(key(latitude, longitude), new TypeToken<GeoPlace>() {
        }.getType(), context);
    }

    /**
     * The country of the current location, as the location-by-IP lookup names it.
     */
    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }
}

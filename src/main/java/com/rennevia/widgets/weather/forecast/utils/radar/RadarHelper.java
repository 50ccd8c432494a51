/*
 * Maps any requested radar type onto one of the five overlay names the radar page knows, and gives
 * its title and its unit parameter taken from the app's unit settings. Every method first passes
 * the type through getOverlayName, so a null or unknown type behaves as rain throughout.
 */
package com.rennevia.widgets.weather.forecast.utils.radar;

import android.content.Context;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The radar overlay types. A type is the overlay's name in the radar page (its URL parameter
 * "overlay" and its scripts W.store.set('overlay', ...) / W.overlays.NAME.setMetric(...)).
 */
public class RadarHelper {

    public static final String DEFAULT_RADAR_TYPE = "rain";
    /**
     * RADAR_TYPES and TITLES are parallel lists, so a new type needs its title at the same index.
     */
    public static final List<String> RADAR_TYPES = Arrays.asList("rain", "wind", "temp", "clouds", "pressure");
    private static final int[] TITLES = {R.string.radar_title_rain, R.string.radar_title_wind,
            R.string.radar_title_temp, R.string.radar_title_clouds, R.string.radar_title_pressure};

    /**
     * The page's overlay name of a type, in any case; unknown types give the default one.
     */
    public static String getOverlayName(String type) {
        // Lowercased with Locale.US; null becomes "", which is not in the list and so falls back
        // to rain.
        String name = type == null ? "" : type.toLowerCase(Locale.US);
        return RADAR_TYPES.contains(name) ? name : DEFAULT_RADAR_TYPE;
    }

    public static String getRadarTitle(Context context, String type) {
        // indexOf always finds the name, because getOverlayName only returns listed names.
        return context.getString(TITLES[RADAR_TYPES.indexOf(getOverlayName(type))]);
    }

    /**
     * The unit the overlay shows, following the app's unit settings: temperature "°C"/"°F", wind
     * "km/h"/"mph"/"m/s" (key_wind_speed_unit 0/1/other), rain "mm"/"in"; "" for the others.
     */
    public static String getMetric(Context context, String type) {
        switch (getOverlayName(type)) {
            case "temp":
                // Same preference key and parsing as WeatherUtils.isFahrenheit, so the radar and
                // the forecast agree.
                return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "°F" : "°C";
            case "wind":
                int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                return unit == 0 ? "km/h" : unit == 1 ? "mph" : "m/s";
            case "rain":
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            default:
                return "";
        }
    }

    /**
     * The page URL parameter of the metric, e.g. "&metricTemp=%C2%B0C"; "" when the type has none.
     */
    public static String getMetricParam(Context context, String type) {
        String metric = getMetric(context, type);
        if (metric.isEmpty()) return "";
        String name = getOverlayName(type);
        // For example, wind in mph gives "&metricWind=mph", and km/h gives "&metricWind=km%2Fh"
        // because Uri.encode escapes '/'.
        return "&metric" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "=" + android.net.Uri.encode(metric);
    }
}

/*
 * Builds request URLs as plain strings. The IP-lookup URL goes straight to the lookup service with
 * the key appended. Every other builder assembles a query of version, a numeric type, an app id
 * and the target request URL, encodes that whole query with WeatherUtils.encodeParam, and appends
 * it as the single param value on the relay endpoint. Each builder sends its own type value: 1 for
 * the key, 4 for both geocodes, 2 for the forecast and 5 for the timed forecast.
 */
package com.rennevia.widgets.weather.forecast.network;

import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.utility.DebugLog;

public class UrlBuilder {

    /**
     * The key is appended unencoded, so an empty key yields a URL ending in "auth=".
     */
    public static String buildIpFindUrl(String apiKey) {
        StringBuilder url = new StringBuilder();
        url.append("https://ipfind.co/me");
        url.append("?auth=");
        url.append(apiKey);
        return url.toString();
    }

    public static String buildApiKeyUrl() {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=1");
        url.append("&app_id=");
        url.append("YOUR_APP_ID");
        url.append("&request=");
        url.append("https://ipfind.co/me");
        url.append("?auth=");
        url.append("TOH_KEY");
        // Encoding the whole query lets the nested request URL, with its own ? and & characters,
        // pass as one param value instead of splitting the relay's query.
        String param = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return ("http://relay.weather.example/api.php?param=" + param).trim();
    }

    /**
     * Coordinates are appended with Java's default double formatting, so 21.0 and 105.85 become
     * latlng=21.0,105.85.
     */
    public static String buildGeocodeUrl(double lat, double lng) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=4");

        url.append("&app_id=");
        url.append("YOUR_APP_ID");

        url.append("&request=");
        url.append("https://maps.googleapis.com/maps/api/geocode/json?");
        url.append("latlng=");
        url.append(lat);
        url.append(",");
        url.append(lng);
        url.append("&key=");
        url.append("TOH_KEY");
        String param = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return ("http://relay.weather.example/api.php?param=" + param).trim();
    }

    /**
     * Only the free-text address goes through WeatherUtils.encodeComponent before joining the
     * nested URL, and the whole query then goes through encodeParam as in the other builders.
     */
    public static String buildAddressGeocodeUrl(String address) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=4");

        url.append("&app_id=");
        url.append("YOUR_APP_ID");

        url.append("&request=");
        url.append("https://maps.googleapis.com/maps/api/geocode/json?");
        url.append("address=");
        url.append(WeatherUtils.encodeComponent(address));
        url.append("&key=");
        url.append("TOH_KEY");
        String param = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return ("http://relay.weather.example/api.php?param=" + param).trim();
    }

    /**
     * The coordinates form the last path segment of the nested forecast URL, which has no query of
     * its own.
     */
    public static String buildForecastUrl(double lat, double lng) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=2");

        url.append("&app_id=");
        url.append("YOUR_APP_ID");

        url.append("&request=");
        url.append("https://api.forecast.io/forecast/TOH_KEY/");
        url.append(lat);
        url.append(",");
        url.append(lng);
        String param = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return ("http://relay.weather.example/api.php?param=" + param).trim();
    }

    /**
     * Adds the time as a third comma-separated segment exactly as given, with no unit conversion;
     * for example 10.5, 20.25 and 5000 give .../10.5,20.25,5000.
     */
    public static String buildForecastTimeUrl(double lat, double lng, long timeInMilli) {
        StringBuilder url = new StringBuilder();
        url.append("version=1&");
        url.append("type=5");

        url.append("&app_id=");
        url.append("YOUR_APP_ID");

        url.append("&request=");
        url.append("https://api.forecast.io/forecast/TOH_KEY/");
        url.append(lat);
        url.append(",");
        url.append(lng);
        url.append(",");
        url.append(timeInMilli);
        String param = WeatherUtils.encodeParam(url.toString());
        DebugLog.loge("URL: " + url.toString());
        return ("http://relay.weather.example/api.php?param=" + param).trim();
    }
}

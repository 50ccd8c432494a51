/*
 * Gathers the static helpers that screens, widgets and services share: time and unit formatting,
 * turning the forecast relay's text keys into string and drawable resources, finding saved places,
 * redrawing widgets, checking overlay permission and device state, and showing a loading dialog.
 * The three lookup maps are filled once in the static block and only read after that. Unknown keys
 * fall back to a default resource or to the raw text. The only mutable state is the static
 * progressDialog, which showProgressDialog and hideProgressDialog share, so both belong on the UI
 * thread, and each show needs a later hide.
 */
package com.rennevia.widgets.weather.forecast.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.Precipitation;
import com.rennevia.widgets.weather.forecast.models.Pressure;
import com.rennevia.widgets.weather.forecast.models.WindSpeed;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.news.WeatherNewsUtils;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.rennevia.widgets.weather.forecast.widgets.KWidgetProvider;
import com.rennevia.widgets.weather.forecast.widgets.NewWidgetProviderTrans;
import com.rennevia.widgets.weather.forecast.widgets.WidgetProvider;
import com.rennevia.widgets.weather.forecast.widgets.WidgetProviderTrans;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WeatherUtils {

    /**
     * Request code of the overlay settings screen opened for the lock screen; MainActivity's
     * onActivityResult turns the lock screen on when the permission came back granted.
     */
    public static final int REQUEST_OVERLAY_LOCK_SCREEN = 1102;

    /**
     * refreshWidgets walks this list, so a widget provider that is missing from it is never
     * redrawn by that call.
     */
    private static final Class<?>[] WIDGET_PROVIDERS = {WidgetProvider.class, WidgetProviderTrans.class,
            NewWidgetProviderTrans.class, KWidgetProvider.class};

    /**
     * WIND_SHORT and WIND_NAMES are parallel arrays that windIndex indexes clockwise from north in
     * 45° steps, so both must keep the same order.
     */
    private static final String[] WIND_SHORT = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final int[] WIND_NAMES = {R.string.wind_dir_n, R.string.wind_dir_ne, R.string.wind_dir_e,
            R.string.wind_dir_se, R.string.wind_dir_s, R.string.wind_dir_sw, R.string.wind_dir_w, R.string.wind_dir_nw};

    /**
     * Keys are lower case because translateSummary lowercases its input before the lookup.
     */
    private static final Map<String, Integer> SUMMARIES = new HashMap<>();
    /**
     * ICONS and BACKGROUNDS share the same keys and are matched exactly, with case counting.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();
    private static final Map<String, Integer> BACKGROUNDS = new HashMap<>();

    static {
        SUMMARIES.put("clear", R.string.summary_clear);
        SUMMARIES.put("partly cloudy", R.string.summary_partly_cloudy);
        SUMMARIES.put("mostly cloudy", R.string.summary_mostly_cloudy);
        SUMMARIES.put("cloudy", R.string.summary_cloudy);
        SUMMARIES.put("overcast", R.string.summary_overcast);
        SUMMARIES.put("drizzle", R.string.summary_drizzle);
        SUMMARIES.put("light rain", R.string.summary_light_rain);
        SUMMARIES.put("rain", R.string.summary_rain);
        SUMMARIES.put("heavy rain", R.string.summary_heavy_rain);
        SUMMARIES.put("light snow", R.string.summary_light_snow);
        SUMMARIES.put("snow", R.string.summary_snow);
        SUMMARIES.put("heavy snow", R.string.summary_heavy_snow);
        SUMMARIES.put("sleet", R.string.summary_sleet);
        SUMMARIES.put("foggy", R.string.summary_foggy);
        SUMMARIES.put("windy", R.string.summary_windy);
        SUMMARIES.put("breezy", R.string.summary_breezy);

        ICONS.put("clear-day", R.drawable.ic_weather_clear_day);
        ICONS.put("clear-night", R.drawable.ic_weather_clear_night);
        ICONS.put("partly-cloudy-day", R.drawable.ic_weather_partly_cloudy_day);
        ICONS.put("partly-cloudy-night", R.drawable.ic_weather_partly_cloudy_night);
        ICONS.put("cloudy", R.drawable.ic_weather_cloudy);
        ICONS.put("rain", R.drawable.ic_weather_rain);
        ICONS.put("sleet", R.drawable.ic_weather_sleet);
        ICONS.put("snow", R.drawable.ic_weather_snow);
        ICONS.put("wind", R.drawable.ic_weather_wind);
        ICONS.put("fog", R.drawable.ic_weather_fog);

        BACKGROUNDS.put("clear-day", R.drawable.bg_weather_clear_day);
        BACKGROUNDS.put("clear-night", R.drawable.bg_weather_clear_night);
        BACKGROUNDS.put("partly-cloudy-day", R.drawable.bg_weather_partly_cloudy_day);
        BACKGROUNDS.put("partly-cloudy-night", R.drawable.bg_weather_partly_cloudy_night);
        BACKGROUNDS.put("cloudy", R.drawable.bg_weather_cloudy);
        BACKGROUNDS.put("rain", R.drawable.bg_weather_rain);
        BACKGROUNDS.put("sleet", R.drawable.bg_weather_sleet);
        BACKGROUNDS.put("snow", R.drawable.bg_weather_snow);
        BACKGROUNDS.put("wind", R.drawable.bg_weather_wind);
        BACKGROUNDS.put("fog", R.drawable.bg_weather_fog);
    }

    /**
     * Holds at most one dialog across the whole process; hideProgressDialog always resets it to
     * null.
     */
    private static ProgressDialog progressDialog;

    /**
     * The relay's param: the query as URL-safe Base64 of its UTF-8 bytes, without padding.
     */
    public static String encodeParam(String query) {
        // URL_SAFE writes '-' and '_' instead of '+' and '/', and NO_WRAP keeps the result on one
        // line, so it can go into a URL as is.
        return Base64.encodeToString(query.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String encodeComponent(String text) {
        try {
            // Spaces become '+' and non-ASCII characters become percent-encoded UTF-8 bytes.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String formatTime(long timeInMillis, String pattern) {
        // A new SimpleDateFormat is built on every call because the class is not thread-safe; this
        // overload uses the device time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeInMillis));
    }

    /**
     * Formats an instant in the named time zone (e.g. "Europe/Paris"); an empty or null name uses
     * the device zone.
     */
    public static String formatTime(long timeInMillis, String timeZone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a misspelt zone
        // shows GMT times instead of failing.
        format.setTimeZone(timeZone == null || timeZone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));
        return format.format(new Date(timeInMillis));
    }

    /**
     * A day's label such as "Thu, 5 Mar" (order by locale) for a forecast time in seconds, in the
     * named time zone.
     */
    public static String formatDate(long timeInSeconds, String timeZone, Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Forecast times come in seconds, so they are multiplied by 1000; getBestDateTimePattern
        // reorders the "EEEdMMM" skeleton into the locale's usual order.
        return formatTime(timeInSeconds * 1000L, timeZone, DateFormat.getBestDateTimePattern(locale, "EEEdMMM"));
    }

    public static String getLabel(Context context, WindSpeed windSpeed) {
        // windSpeed must not be null, because switching on a null enum throws
        // NullPointerException; every constant other than the four named ones gets the fts_str
        // label.
        switch (windSpeed) {
            case Mph:
                return context.getString(R.string.MPH);
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_mpers);
            case Knot:
                return context.getString(R.string.knot_str);
            default:
                return context.getString(R.string.fts_str);
        }
    }

    public static String getLabel(Context context, Pressure pressure) {
        // pressure must not be null, for the same reason; any constant other than mmHg, inHg and
        // hPa gets the millibar label.
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.mmhg_str);
            case inHg:
                return context.getString(R.string.inhg_str);
            case hPa:
                return context.getString(R.string.hpa_str);
            default:
                return context.getString(R.string.mbar_str);
        }
    }

    public static String getLabel(Context context, Precipitation precipitation) {
        // Anything other than mm, null included, gets the inch label.
        return context.getString(precipitation == Precipitation.mm ? R.string.mm_str : R.string.inch_str);
    }

    // ---- forecast data ----

    /**
     * The forecast JSON as an entity, or null when the text is empty or not valid JSON.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        // Blank or whitespace-only text returns null without calling Gson.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // For example, 212 °F gives 100 and 32 °F gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double inchToMillimeter(double inches) {
        // For example, 2 in gives 50.8 mm.
        return inches * 25.4;
    }

    public static double mphToKmh(double mph) {
        // For example, 10 mph gives about 16.09 km/h.
        return mph * 1.609344;
    }

    public static double mphToMetersPerSecond(double mph) {
        // For example, 10 mph gives about 4.47 m/s.
        return mph * 0.44704;
    }

    public static long hpaToMmHg(double hpa) {
        // For example, 1013.25 hPa gives 760 mmHg after rounding.
        return Math.round(hpa * 0.750062);
    }

    /**
     * Atmospheres to three decimals, e.g. 1013.25 hPa gives 1.0 and 990 hPa gives 0.977.
     */
    public static double hpaToAtm(double hpa) {
        return Math.round(hpa / 1013.25 * 1000) / 1000.0;
    }

    /**
     * One hectopascal is one millibar; the value is rounded like the hPa display.
     */
    public static long hpaToMbar(double hpa) {
        return Math.round(hpa);
    }

    /**
     * The relay's English summary in the device language where a string exists for it (matched
     * without regard to case), otherwise the text as it came.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) return "";
        // Locale.US keeps the lowercasing independent of the device language, so "Partly Cloudy "
        // still matches "partly cloudy".
        Integer res = SUMMARIES.get(summary.trim().toLowerCase(Locale.US));
        // With no match, the original text is returned untrimmed.
        return res == null ? summary : context.getString(res);
    }

    public static int getWeatherIconResource(String icon) {
        // A null or unknown key gives the generic unknown icon; unlike translateSummary, the case
        // must match exactly.
        Integer res = icon == null ? null : ICONS.get(icon);
        return res == null ? R.drawable.ic_weather_unknown : res;
    }

    public static int getBackgroundResource(String icon) {
        Integer res = icon == null ? null : BACKGROUNDS.get(icon);
        return res == null ? R.drawable.bg_weather_default : res;
    }

    /**
     * Full name of the direction the wind blows from, to the nearest of eight points (0 = north).
     */
    public static String getWindDirection(double bearing, Context context) {
        return context.getString(WIND_NAMES[windIndex(bearing)]);
    }

    public static String getWindDirectionShort(double bearing, Context context) {
        return WIND_SHORT[windIndex(bearing)];
    }

    private static int windIndex(double bearing) {
        // Moves any bearing into the range [0, 360): -10 becomes 350 and 725 becomes 5.
        double degrees = ((bearing % 360) + 360) % 360;
        // Rounds to the nearest 45° point, with halves going up: 22.5 gives 1 (NE), and 350 gives
        // 7.78, which rounds to 8 and wraps by % 8 to 0 (N).
        return (int) Math.round(degrees / 45) % 8;
    }

    // ---- settings and places ----

    public static boolean isFahrenheit(Context context) {
        // parseBoolean is true only for "true" in any case, so a missing or other value means
        // Celsius; RadarHelper.getMetric reads the same key the same way.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Whether place names use the full formatted address rather than the short "region, country"
     * form; full unless KEY_FULL_ADDRESS was saved as false.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("KEY_FULL_ADDRESS", context, true);
    }

    /**
     * The key weather is saved under for a place: "lat,lng" as Double.toString writes them.
     */
    public static String getAddressId(double lat, double lng) {
        // For example, (48.85, 2.35) gives "48.85,2.35", while a whole number is written as
        // "10.0", so a key matches only values that went through the same Double.toString.
        return lat + "," + lng;
    }

    /**
     * The saved place whose key equals addressId, or null.
     */
    public static Address getAddress(Context context, String addressId) {
        if (addressId == null) return null;
        List<Address> addresses = ApplicationModules.getAddressList(context);
        for (Address address : addresses) {
            // Places without a geometry or location are skipped, and when two places share a key
            // the first one in the list wins.
            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null
                    && addressId.equals(getAddressId(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()))) {
                return address;
            }
        }
        return null;
    }

    public static String getRadarUrl(Context context) {
        return "http://maps.example/en/radar-mobile";
    }

    // ---- widgets ----

    /**
     * Redraws every placed widget: each provider gets ACTION_APPWIDGET_UPDATE with its own ids,
     * which AppWidgetProvider.onReceive hands to its onUpdate.
     */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        for (Class<?> provider : WIDGET_PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            // Providers with no widgets on the home screen are skipped, so no broadcast is sent
            // for them.
            if (ids == null || ids.length == 0) continue;
            // The explicit component means only that provider's receiver gets the update.
            Intent intent = new Intent(context, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Integer.MAX_VALUE removes the limit on how many services are listed; the match is on the
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ---- lock screen and overlay permission ----

    public static boolean isLockScreenEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * Sends the lock-screen broadcast: MainActivity and the drawer re-read the stored lock state
     * for the lock icon and toggles. A shown lock screen stays.
     */
    public static void refreshLockScreen(Context context) {
        // The action string has to match the receivers' intent filters exactly, or nothing hears
        // it.
        context.sendBroadcast(new Intent("com.rennevia.widgets.weather.forecast.unlock"));
    }

    /**
     * Records whether the lock screen is being shown.
     */
    public static void updateState(Context context, boolean lockScreenShowing) {
        // The flag is a static field in WeatherAdHolder, so it is shared across the process and
        // resets when the process restarts.
        WeatherAdHolder.lockScreenShowing = lockScreenShowing;
    }

    /**
     * The lock screen is drawn as a system alert window, which needs the overlay permission on
     * Android M and later.
     */
    public static boolean canDrawOverlays(Context context) {
        // The short-circuit makes sure Settings.canDrawOverlays, which only exists from M on, is
        // never called on older versions, where the permission is granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen that grants this app the overlay permission; the answer comes back
     * to the activity's onActivityResult with REQUEST_OVERLAY_LOCK_SCREEN.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY_LOCK_SCREEN);
    }

    /**
     * The weather news prompt asked for the overlay permission and got it: news stays on.
     */
    public static void onOverlayPermissionGranted(Context context) {
        WeatherNewsUtils.setNewsEnabled(context, true);
    }

    /**
     * Sizes a dialog's content view: widthPercent of the screen width, and the given height
     * (a pixel size or a LayoutParams constant).
     */
    public static void sizeDialogWindow(Context context, View rootView, int widthPercent, int height) {
        // The multiplication comes before the division so integer math keeps precision: 1080 px at
        // 90 gives 972, while 90 / 100 on its own would be 0.
        int width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        // A view that has not been added to a parent yet has no LayoutParams, so new ones are
        // created.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        rootView.setLayoutParams(params);
    }

    // ---- device state ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Requires a connection that is actually up, not one that is still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location is enough to count as enabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    // ---- views ----

    /**
     * Shows a plain colour instead of a weather background: the image is cleared and the view
     * filled with the colour resource.
     */
    public static void setBackgroundColor(Context context, int colorRes, View view) {
        if (view == null) return;
        // The ImageView's drawable is cleared first; otherwise it would keep covering the colour
        // drawn behind it.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        view.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    /**
     * One loading dialog at a time; a new call closes the one showing first.
     */
    public static void showProgressDialog(Context context, String message) {
        // A dialog needs a live Activity window, so an application context or a finishing activity
        // gets no dialog, and any dialog already showing is left in place.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        // Closes the earlier dialog before replacing the only reference to it.
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        // dismiss can throw once the owning activity's window is gone; the error is swallowed and
        // the field is still cleared so the next show starts fresh.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignore) {
        }
        progressDialog = null;
    }
}

/*
 * Drives a home-screen weather widget. For each widget id it looks up the address shown, loads
 * stored weather for that address on a background task, and fills a RemoteViews layout with time,
 * date, summary, icon and temperature. onUpdate reads the 12h/24h and Celsius/Fahrenheit settings
 * into instance fields before updating, and those fields steer all later formatting. Button taps
 * come back as broadcasts to this same provider, carrying an action extra that onReceive routes to
 * next address, previous address or refresh. Refreshes go through WidgetService, and a shared
 * pending set of address ids in WidgetStateHelper decides whether missing weather triggers a new
 * request.
 */
package com.rennevia.widgets.weather.forecast.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.activities.SettingActivity;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Created lazily in updateWidget and onReceive; the background task also reads it, so
     * updateWidget creates it before starting the task.
     */
    private WidgetAddressManager loader;
    /**
     * Either "C" or "F", written by loadPreferences; every temperature branch below compares
     * against "C" only.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", written by loadPreferences; any value other than "12h" gives 24-hour
     * output.
     */
    private String timeFormat = "12h";

    /**
     * Holds only the latest task; each updateWidget call replaces the reference, while earlier
     * tasks still run to completion.
     */
    private WeatherLoadTask loadTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * With no address, the empty layout is pushed at once and no load starts; otherwise the full
     * layout is pushed later, from the task's onPostExecute via updateWidgetViews.
     */
    public void updateWidget(Context context, AppWidgetManager manager, int widgetId) {

        if (loader == null) {
            loader = new WidgetAddressManager();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address address = loader.getAddressForWidget(context, 0, widgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);
        if (address == null) {
            RemoteViews viewsEmpty = buildEmptyViews(context, widgetId);
            manager.updateAppWidget(widgetId, viewsEmpty);
            return;
        }

        // An address without geometry gets an empty id, which is then used both as the weather
        // lookup key and as the pending-set key.
        String addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());

        loadTask = new WeatherLoadTask(context, manager, widgetId,
                        views, address, addressId);
        loadTask.execute("");
    }

    /**
     * Runs on the main thread after loading. It shows the currently block when its hour equals the
     * current hour, or else the hourly entry for the current hour. With a null entity it shows
     * dashes and may request a refresh. The buttons, refresh spinner and settings tap are wired
     * the same way in every case.
     */
    private void updateWidgetViews(Context context, AppWidgetManager manager,
                                   int widgetId, RemoteViews views, Address address,
                                   String addressId, WeatherEntity weatherEntity) {
        // Marks that this call itself asked for new data, so the spinner is shown even before
        // WidgetStateHelper reports the widget as refreshing.
        boolean refreshWeather = false;

        String dateString = TimeFormatter.formatCurrentDate(context, "EEE") + " "
                + TimeFormatter.getCurrentDate(context);

        // The device offset is in milliseconds and includes daylight saving: a raw offset of
        // 3,600,000 plus 3,600,000 of summer savings gives 7,200,000.
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
            offset += tz.getDSTSavings();
        }
        int deviceOffset = offset;
        String timePattern = "HH:mm";
        String strCurrentTimeFormatted = TimeFormatter.formatTimeWithOffset(deviceOffset, timePattern);

        // For 12-hour output, this replaces the 24-hour string computed just above.
        if (timeFormat.equals("12h")) {
            timePattern = "hh:mm a";
            strCurrentTimeFormatted = TimeFormatter.formatTimeWithOffset(deviceOffset, timePattern);
        }

        views.setTextViewText(R.id.tv_date_time, strCurrentTimeFormatted);
        views.setTextViewText(R.id.tv_day_widget, dateString);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (weatherEntity != null) {
            try {
                // The forecast offset is an hour count held as a string: "5.5" becomes 5.5 × 3600
                // × 1000 = 19,800,000 ms. A parse failure falls back to 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception e) {
                DebugLog.loge(e);
                offset = 0;
            }

            // the device time zone always wins over the forecast offset
            if (offset != deviceOffset) {
                offset = deviceOffset;
            }
            TimeFormatter.formatTimeWithOffset(offset, "HH:mm");
            if (timeFormat.equals("12h")) {
                TimeFormatter.formatTimeWithOffset(offset, "hh:mm a");
            }

            // update current weather for widget
            String currentTimeHourString = TimeFormatter.formatTimeWithOffset(offset, "yyMMddHH");
            // Forecast times are in seconds, so multiplying by 1000 gives the milliseconds that
            // formatTime takes.
            long currentlyTime = weatherEntity.getCurrently().getTime() * 1000L;
            String infoHourString = TimeFormatter.formatTime(currentlyTime, offset,
                    "yyMMddHH");
            // A null key from formatTime counts as a mismatch and falls through to the hourly
            // search.
            if (infoHourString != null && currentTimeHourString.equals(infoHourString)) {


                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget,
                        WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));

                // Stored temperatures are treated as Fahrenheit. The Celsius path rounds first,
                // converts with WeatherUtils.fahrenheitToCelsius, then rounds again, so 71.6
                // becomes 72 before conversion.
                if (temperatureUnit.equals("C")) {
                    String currently = "" + Math.round(
                            WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_temperature_widget, currently);
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    String currently = "" + Math.round(weatherEntity.getCurrently().getTemperature());
                    views.setTextViewText(R.id.tv_temperature_widget, currently);
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            } else {
                // Linear scan for the first non-null hourly entry whose hour key equals the
                // current one; null entries are skipped and the first match wins.
                ArrayList<DataHour> dataHours = weatherEntity.getHourly().getData();
                DataHour currentHour = null;
                boolean foundCurrentHour = false;
                for (int i = 0; i < dataHours.size(); i++) {
                    DataHour dataHour = dataHours.get(i);
                    if (dataHour != null) {
                        currentlyTime = dataHour.getTime() * 1000L;
                        String hourDate = TimeFormatter.formatTime(currentlyTime, offset, "yyMMddHH");
                        if (currentTimeHourString.equals(hourDate)) {
                            currentHour = dataHour;
                            foundCurrentHour = true;
                            break;
                        }
                    }
                }

                // When no hour matches, summary, icon and temperature keep whatever the layout
                // already holds, and no refresh is requested on this path.
                if (foundCurrentHour) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(currentHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget,
                            WeatherUtils.getWeatherIconResource(currentHour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        String currently = "" + Math.round(
                                WeatherUtils.fahrenheitToCelsius(Math.round(currentHour.getTemperature())));
                        views.setTextViewText(R.id.tv_temperature_widget, currently);
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        String currently = "" + Math.round(currentHour.getTemperature());
                        views.setTextViewText(R.id.tv_temperature_widget, currently);
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    // data older than 30 minutes triggers a refresh
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >=
                            1800000L) {
                        // The refresh carries the address object and a null id.
                        requestWeatherRefresh(context, address, null);
                    }
                }
            }
        } else {
            // Skips a new request when this address id is already in the shared pending set, so
            // repeated redraws do not queue duplicate requests.
            if (!WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                requestWeatherRefresh(context, address, null);
                refreshWeather = true;
            }

            // The address line is also replaced by a dash, overwriting the address set above.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));

            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each button's intent gets a distinct action (name plus widget id). Without that, the
        // PendingIntents for different buttons and widgets would match each other under request
        // code 0 and overwrite one another's extras.
        PendingIntent pNextIntent = buildActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent pPreviousIntent = buildActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pRefreshIntent = buildActionIntent(context, widgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, pNextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pPreviousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pRefreshIntent);

        // Next and previous stay hidden even though their click intents are set.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isWidgetRefreshing(widgetId));
        // While refreshing, the static refresh icon is swapped for the animation view; otherwise
        // the reverse.
        if (WidgetStateHelper.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (refreshWeather) {

            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        }

        // Using the widget id as the action keeps each widget's settings PendingIntent distinct.
        // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task.
        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, configPendingIntent);

        // Pushes the built views, replacing the widget's whole displayed layout.
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Both settings are stored as strings. Boolean.parseBoolean returns false for null or anything
     * but "true" (ignoring case), so missing settings give 24-hour time and Celsius.
     */
    public void loadPreferences(Context context) {
        String value = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        Boolean is12Hours = Boolean.parseBoolean(value);
        if (is12Hours) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        // The local variable shadows the field, so the writes below go through this.
        String temperatureUnit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        boolean isFahrenheit = Boolean.parseBoolean(temperatureUnit);
        if (isFahrenheit) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }
    }

    /**
     * Builds the layout shown when a widget has no address: the day and the current device time,
     * with a tap that opens SettingActivity carrying the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String dateString = TimeFormatter.formatCurrentDate(context, "EEE") + " "
                + TimeFormatter.getCurrentDate(context);

        String currentTimeFormatted;
        // The time here is formatted from currentTimeMillis by UtilsLib, not through the
        // offset-based TimeFormatter path of the full layout.
        if (timeFormat.equals("12h")) {
            currentTimeFormatted = UtilsLib.getDateTime(
                    System.currentTimeMillis(), "hh:mm a");
        } else {
            currentTimeFormatted = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        }

        views.setTextViewText(R.id.tv_day_widget_empty, dateString);
        views.setTextViewText(R.id.tv_time_widget_empty, currentTimeFormatted);

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);

        return views;
    }

    /**
     * Builds a foreground broadcast back to this provider's runtime class, carrying the widget id
     * and the action name that onReceive reads back under the same extra key.
     */
    @SuppressLint("WrongConstant")
    private PendingIntent buildActionIntent(Context context, int widgetId, String value) {
        Intent widgetIntent = new Intent(context, getClass());
        widgetIntent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        widgetIntent.putExtra("com.rennevia.widgets.weather.forecastWIDGET_ACTION", value);
        widgetIntent.setAction(value + String.valueOf(widgetId));
        return(PendingIntent.getBroadcast(context, 0, widgetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Loads weather off the main thread in doInBackground, then draws in onPostExecute on the main
     * thread, using the views, address and id captured when the task was created.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context c, AppWidgetManager manager, int widgetId,
                              RemoteViews view, Address address, String locationKey) {
            this.context = c;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = view;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // locationKey is the address id computed in updateWidget, possibly empty.
            return loader.getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            showWeather(entity);
        }

        protected void showWeather(WeatherEntity entity) {
            updateWidgetViews(context, manager, widgetId, views, address,
                    locationKey, entity);
        }
    }

    /**
     * Sends a refresh request to WidgetService through enqueue. The callers here pass either an
     * address with a null id or a null address with an id.
     */
    public void requestWeatherRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueue(context, intent);
    }

    /**
     * Starts the service when the provider is enabled; any exception from enqueue is ignored.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent serviceIntent = new Intent(context, WidgetService.class);
            WidgetService.enqueue(context, serviceIntent);
        } catch (Exception e) {}
    }

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateHelper.clearWidgetState(context);
            Intent serviceIntent = new Intent(context, WidgetService.class);
            boolean isServiceRunning = WeatherUtils.isServiceRunning(context, WidgetService.class);
            if (isServiceRunning) {
                context.stopService(serviceIntent);
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        loadPreferences(context);
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the standard widget broadcasts first; after that, only intents
        // that carry a non-empty action extra go on. The widget id stays -1 when its extra is
        // absent.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String actionName = "";
            int widgetId = -1;
            if (extras.containsKey("com.rennevia.widgets.weather.forecastWIDGET_ACTION")) {
                actionName = extras.getString("com.rennevia.widgets.weather.forecastWIDGET_ACTION", "");
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (actionName.isEmpty()) {
                return;
            }
            DebugLog.loge("[" + widgetId + "]: " + actionName);

            if (loader == null) {
                loader = new WidgetAddressManager();
            }
            if (actionName.equals("WIDGET_NEXT")) {
                loader.showNextAddress(context, widgetId);
            }
            if (actionName.equals("WIDGET_PREVIOUS")) {
                loader.showPreviousAddress(context, widgetId);
            }
            // Removes the address from the pending set so the next redraw is not blocked. It then
            // records the id, redraws all widgets and enqueues a refresh by id alone.
            if (actionName.equals("WIDGET_REFRESH")) {
                String addressId = WidgetStateHelper.getWidgetAddressId(context, widgetId);
                if (WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                    WidgetStateHelper.pendingAddressIds.remove(addressId);
                }
                WidgetStateHelper.setWidgetAddressId(widgetId, addressId);
                WeatherUtils.refreshWidgets(context);
                requestWeatherRefresh(context, null, addressId);
            }
        }
    }
}

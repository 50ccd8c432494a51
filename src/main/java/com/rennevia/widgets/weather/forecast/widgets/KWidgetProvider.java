/*
 * Renders a home-screen weather widget for each widget id and handles its refresh button. On an
 * update pass, onUpdate reads the time-format and temperature-unit preferences, then updateWidget
 * looks up the address assigned to the widget. With no address it shows a placeholder layout that
 * opens the settings screen. With an address it loads stored weather on a background task and then
 * binds current, daily and six hourly values into RemoteViews. Refreshes go through WidgetService,
 * and the shared WidgetStateHelper set of pending address ids keeps one address from being queued
 * twice while its data is missing.
 */
package com.rennevia.widgets.weather.forecast.widgets;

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
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Widget main provider
 */
public class KWidgetProvider extends AppWidgetProvider {

    /**
     * Created on first use by updateWidget or onReceive, then reused for address lookup,
     * navigation and stored-weather reads.
     */
    private WidgetAddressManager addressNavigator;
    /**
     * "C" or "F". It stays "C" until loadPreferences runs, and every temperature binding in this
     * class reads it.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" or "24h", set by loadPreferences. It chooses between the "hh:mm a" and "HH:mm"
     * patterns for the updated time, the hourly times and the placeholder clock.
     */
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started task, so each updateWidget call replaces the previous
     * reference.
     */
    private WeatherLoadTask loadTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Chooses between the placeholder layout and the weather layout for one widget, based on
     * whether an address is assigned to it. The weather path returns before the widget changes,
     * because binding happens later in the task's onPostExecute.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (addressNavigator == null) addressNavigator = new WidgetAddressManager();
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address address = addressNavigator.getAddressForWidget(context, 0, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);
        String addressId;

        if (address == null) {
            views = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // The id is derived from latitude and longitude. An address without geometry gets an
            // empty id, which is what the pending-refresh check and the weather lookup then use.
            addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressId);
            // The task reads stored weather off the main thread, then calls bindWeatherViews on
            // the main thread. bindWeatherViews alone pushes the finished views to the widget.
            loadTask.execute("");
        }
    }

    /**
     * Fills the weather layout in a fixed order: header, then weather values or placeholders, then
     * click targets, then refresh-icon state, then the settings click. It ends with the only
     * updateAppWidget call on this path. A null weatherEntity means no stored data and leads to a
     * refresh request.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        String day = TimeFormatter.formatCurrentDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);

        // Computes the device's current offset from UTC in milliseconds. For example, a raw offset
        // of 3600000 plus DST savings of 3600000 gives 7200000 while daylight time is in effect.
        int timeZoneRawOffset = TimeZone.getDefault().getRawOffset();
        final boolean isDayLightTime = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
        if (isDayLightTime) {
            timeZoneRawOffset = timeZoneRawOffset + TimeZone.getDefault().getDSTSavings();
        }

        TimeFormatter.formatTimeWithOffset(timeZoneRawOffset, "HH:mm");

        views.setTextViewText(R.id.tv_day_widget, day);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        boolean startRefreshAnimation = false;

        if (weatherEntity != null) {
            //weather data available
            views.setTextViewText(R.id.hudimity, Math.round(weatherEntity.getCurrently().getHumidity() * 100) + "%");
            // A stored value of 0, which is also the default, selects millimetres. Any other value
            // shows the raw stored intensity followed by the inch label.
            int unit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (unit == 0) {
                double precIntensity = WeatherUtils.inchToMillimeter(weatherEntity.getCurrently().getPrecipIntensity());
                // The pattern allows up to six decimals and drops trailing zeros, so 2.540000 is
                // shown as "2.54" and 3.0 as "3".
                DecimalFormat df = new DecimalFormat("#.######");
                views.setTextViewText(R.id.precipitation, df.format(precIntensity) + " " + context.getString(R.string.mm_str));
            } else {
                views.setTextViewText(R.id.precipitation, weatherEntity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
            }
            int widgetOffset = timeZoneRawOffset;
            try {
                // The entity's offset is a string of hours that is converted to milliseconds, so
                // "5.5" gives 5.5 × 3600000 = 19800000. A parse failure keeps the device offset.
                widgetOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            if (widgetOffset != timeZoneRawOffset) {
                widgetOffset = timeZoneRawOffset;
            }
            if (timeFormat.equals("12h"))
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a").toUpperCase());
            else
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm").toUpperCase());

            // Hourly slots are bound before the current conditions, and with the same offset.
            bindHourlyViews(views, weatherEntity, widgetOffset);

            // Both sides use the "yyMMddHH" pattern, so they match only when the stored current
            // reading falls in the same hour as now. For example, "24031514" matches any reading
            // taken between 14:00 and 14:59 on that date.
            String updateText = TimeFormatter.formatTimeWithOffset(widgetOffset, "yyMMddHH");
            String time = TimeFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, widgetOffset, "yyMMddHH");
            if (time != null && updateText.equals(time)) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit value is rounded before conversion and rounded again after
                    // it, so 71.6 first becomes 72 and then the converted value is rounded to a
                    // whole number.
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "\u00B0"+" C");

                    // Today's minimum and maximum come from the first daily entry, so the daily
                    // list must hold at least one item. The same list is read in the Fahrenheit
                    // branch.
                    DataDay dailyData = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dailyData.getTemperatureMin()))) + "\u00B0C");
                    views.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(dailyData.getTemperatureMax()))) + "\u00B0C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "\u00B0"+" F");

                    DataDay dailyData = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(dailyData.getTemperatureMin()) + "\u00B0F");
                    views.setTextViewText(R.id.max_temp, Math.round(dailyData.getTemperatureMax()) + "\u00B0F");
                }
            } else {
                DataHour actualWeather = null;
                ArrayList<DataHour> hours = weatherEntity.getHourly().getData();
                boolean found = false;
                // When the current reading is from a different hour, the code scans the hourly
                // list for the first non-null entry whose hour key equals now and shows that entry
                // instead. If nothing matches, summary, icon and temperature keep whatever the
                // layout already shows.
                for (int index = 0; index < hours.size(); index++) {
                    DataHour dataHour = hours.get(index);
                    if (dataHour != null && updateText.equals(TimeFormatter.formatTime(dataHour.getTime() * 1000L, widgetOffset, "yyMMddHH"))) {
                        actualWeather = dataHour;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(actualWeather.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(actualWeather.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(actualWeather.getTemperature()))) + "");
                        views.setTextViewText(R.id.tv_temperature_type, "\u00B0"+" C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, Math.round(actualWeather.getTemperature()) + "");
                        views.setTextViewText(R.id.tv_temperature_type, "\u00B0"+" F");
                    }
                    long currentTime = System.currentTimeMillis();
                    long oldTime = weatherEntity.getUpdatedTime();
                    // refresh when the stored weather is at least 30 minutes old
                    if (currentTime - oldTime >= 1800000L) {
                        // This staleness check runs only on the hourly fallback path. It passes a
                        // null address id, so the service receives only the Address object.
                        startRefreshService(context, address, null);
                    }
                }
            }
            views.setTextViewText(R.id.uv_index, weatherEntity.getCurrently().getUvIndex());
        } else {
            //weather data unavailable, refreshing
            if (!WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                startRefreshService(context, address, null);
                startRefreshAnimation = true;
            }

            // Dashes and an empty temperature stand in until a refresh delivers data.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type,"");
        }

        // Each PendingIntent broadcasts back to this provider with its action name in an extra.
        // buildActionIntent gives each one a distinct intent action, so the three do not overwrite
        // one another even though they share request code 0.
        PendingIntent pendingForwardIntent = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingBackwardIntent = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingForwardIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingBackwardIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);

        // The next and previous buttons are hidden here, so only the refresh button takes clicks
        // from this layout.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isWidgetRefreshing(appWidgetId));
        // The spinner replaces the refresh icon while WidgetStateHelper reports this widget as
        // refreshing.
        if (WidgetStateHelper.isWidgetRefreshing(appWidgetId)) {
            //service refreshing
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // This check comes after the refreshing-state check so that a refresh just queued above
        // shows the spinner even before the helper records it.
        if (startRefreshAnimation) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id makes each widget's settings PendingIntent distinct,
        // because request code 0 alone would let widgets replace each other's intent under
        // FLAG_UPDATE_CURRENT.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.main_view, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Both settings are stored as strings and read with Boolean.parseBoolean. Only "true", in any
     * letter case, selects 12h or Fahrenheit, while null or any other text gives 24h and Celsius.
     */
    public void loadPreferences(Context context) {
        //load preferences
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Builds the no-address layout with today's date and the current time in the chosen format. A
     * tap opens the settings screen with the widget id as an extra, which the weather layout's tap
     * intent does not carry.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, TimeFormatter.formatCurrentDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context));

        // time
        String time;
        if (timeFormat.equals("12h")) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        } else {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        }
        views.setTextViewText(R.id.tv_time_widget_empty, time);

        // click listener
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    /**
     * The widget id is packed into both an extra and the intent action, for example
     * "WIDGET_REFRESH42". The extra is what onReceive reads, and the action keeps each widget's
     * PendingIntent unique.
     */
    private PendingIntent buildActionIntent(Context context, int widgetId, String intentName) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.rennevia.widgets.weather.forecastWIDGET_ACTION", intentName);
        intent.setAction(intentName + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Either the address or the address id may be null, depending on the caller. The
     * "WIDGET_REFRESH" extra marks the work as a refresh for WidgetService.
     */
    public void startRefreshService(Context context, Address address, String addressId) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        serviceIntent.putExtra("ADDRESS_ENTITY", address);
        serviceIntent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueue(context, serviceIntent);
    }

    /**
     * Queues WidgetService without refresh extras when the first widget is placed. Any failure to
     * enqueue is swallowed so that enabling does not throw.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent service = new Intent(context, WidgetService.class);
            WidgetService.enqueue(context, service);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs when the last widget is removed. It clears the stored widget state, then stops
     * WidgetService if it is running. Errors are ignored so that super.onDisabled always runs.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateHelper.clearWidgetState(context);
            boolean isServiceRunning = WeatherUtils.isServiceRunning(context, WidgetService.class);
            if (isServiceRunning) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {
        }

        super.onDisabled(context);
    }

    /**
     * Preferences are read once before the loop, so every widget in the batch uses the same unit
     * and time format. A failure on one widget is swallowed, so the remaining widgets still
     * update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        loadPreferences(context);
        for (int i = 0; i < appWidgetIds.length; ++i) {
            try {
                int appWidgetId = appWidgetIds[i];
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so the standard widget broadcasts still reach onUpdate,
        // onEnabled and onDisabled before the custom action extra is checked.
        super.onReceive(context, intent);
        // Broadcasts without extras are not handled here.
        if (intent == null || intent.getExtras() == null) return;
        Bundle bundle = intent.getExtras();
        String action = "";
        // Stays -1 when the broadcast carries no widget id, and that value is then passed to the
        // navigation and refresh calls.
        int appWidgetId = -1;
        if (bundle.containsKey("com.rennevia.widgets.weather.forecastWIDGET_ACTION"))
            action = bundle.getString("com.rennevia.widgets.weather.forecastWIDGET_ACTION", "");
        if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (addressNavigator == null) addressNavigator = new WidgetAddressManager();
            if (action.equals("WIDGET_NEXT"))
                addressNavigator.showNextAddress(context, appWidgetId);
            if (action.equals("WIDGET_PREVIOUS"))
                addressNavigator.showPreviousAddress(context, appWidgetId);
            // A manual refresh removes the address from the pending set so the redraw is not
            // blocked by an earlier request. It records the widget-to-address mapping, redraws all
            // widgets, and then queues the service with only the address id.
            if (action.equals("WIDGET_REFRESH")) {
                String addressId = WidgetStateHelper.getWidgetAddressId(context, appWidgetId);
                if (WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                    WidgetStateHelper.pendingAddressIds.remove(addressId);
                }
                WidgetStateHelper.setWidgetAddressId(appWidgetId, addressId);
                WeatherUtils.refreshWidgets(context);
                startRefreshService(context, null, addressId);
            }
        }
    }

    /**
     * Fills the six hourly slots from the first six hourly entries in list order, so the list must
     * hold at least six non-null entries. Times are formatted with the offset passed in by
     * bindWeatherViews.
     */
    private void bindHourlyViews(RemoteViews views, WeatherEntity weatherEntity, int timeZoneOffset) {
        int[] imgId = {R.id.img_1,R.id.img_2,R.id.img_3,R.id.img_4,R.id.img_5,R.id.img_6};
        int[] timeId = {R.id.time_1,R.id.time_2,R.id.time_3,R.id.time_4,R.id.time_5,R.id.time_6};
        int[] tempId = {R.id.temp_1,R.id.temp_2,R.id.temp_3,R.id.temp_4,R.id.temp_5,R.id.temp_6};
        ArrayList<DataHour> hours = weatherEntity.getHourly().getData();
        for (int j = 0; j < imgId.length; j++) {
            if (timeFormat.equals("12h")) {
                views.setTextViewText(timeId[j], (TimeFormatter.formatTime(hours.get(j).getTime() * 1000L, timeZoneOffset, "hh:mm a")).toUpperCase());
            } else {
                // Any dots in the 24-hour time are stripped before it is shown.
                views.setTextViewText(timeId[j], (TimeFormatter.formatTime(hours.get(j).getTime() * 1000L, timeZoneOffset, "HH:mm").replaceAll("\\.","").toUpperCase()));
            }
            if (temperatureUnit.equals("C")) {
                // Unlike the current temperature, the hourly value is converted without rounding
                // first and is rounded only once, after conversion.
                views.setTextViewText(tempId[j], Math.round(WeatherUtils.fahrenheitToCelsius(hours.get(j).getTemperature())) + "\u00B0C");
            } else {
                views.setTextViewText(tempId[j], Math.round(hours.get(j).getTemperature()) + "\u00B0F");
            }
            views.setImageViewResource(imgId[j], WeatherUtils.getWeatherIconResource(hours.get(j).getIcon()));
        }
    }

    /**
     * Carries everything bindWeatherViews needs from updateWidget to the main thread. The
     * stored-weather read in doInBackground runs off the main thread, and onPostExecute binds the
     * result, which may be null.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            showWeather(weatherEntity);
        }

        protected WeatherEntity fetchWeather(String... params) {
            // Looks up stored weather by address id through the provider's address manager. A null
            // result makes bindWeatherViews show placeholders and request a refresh.
            return addressNavigator.getWeatherData(context, addressId);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, addressId, weatherEntity);
        }
    }
}

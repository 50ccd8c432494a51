/*
 * Draws a weather widget for each widget id. onUpdate loads the unit and clock settings,
 * updateWidget asks WidgetAddressManager for the widget's address, and a WeatherUpdateTask loads
 * that address's weather off the main thread before updateWidgetViews fills the RemoteViews and
 * pushes them. Button taps come back to this class as broadcasts that carry the widget id and an
 * action extra; onReceive routes them to the address manager's stepping methods or to a refresh.
 * Refreshes are queued to WidgetTransService, and WidgetStateHelper's static map and list decide
 * which widgets show the refresh animation. The unit and clock fields start as Celsius and 12-hour
 * and change only when loadUnitSettings runs at the start of onUpdate.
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
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {

    /**
     * When this is "C", source temperatures go through fahrenheitToCelsius before display; with
     * "F" they are shown as they come.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h"; picks the hh:mm a or the HH:mm clock pattern in both the full and the
     * empty layout.
     */
    private String timeFormat = "12h";
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private WidgetAddressManager addressManager;
    /**
     * Holds the most recently started task. Each updateWidget call replaces the reference, but
     * replacing it does not stop tasks that were started earlier.
     */
    private WeatherUpdateTask weatherUpdateTask = null;

    /**
     * A null address means the list is empty, so the empty layout is pushed at once; otherwise the
     * weather load and the drawing happen in a background task.
     */
    public void updateWidget(Context context, AppWidgetManager widgetManager, int widgetId) {
        if (addressManager == null) {
            addressManager = new WidgetAddressManager();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The widget's stored position (-1 before the first draw, clamped to 0) picks its address,
        // so next and previous step through the places.
        Address address = addressManager.getAddressForWidget(context, WidgetStateHelper.getWidgetAddressPosition(context, widgetId), widgetId);
        // The layout is created here but filled only after the task finishes, in onPostExecute on
        // the main thread.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        if (address == null) {
            RemoteViews viewEmpty = createEmptyViews(context, widgetId);
            widgetManager.updateAppWidget(widgetId, viewEmpty);
        } else {
            String addressId = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // The address id is rebuilt from the geometry in the same way WidgetAddressManager
            // builds it when saving, so both use the same key.
            weatherUpdateTask = new WeatherUpdateTask(context, widgetManager, widgetId, views, address, addressId);
            weatherUpdateTask.execute("");
        }
    }

    /**
     * Carries the drawing inputs across the background load, so updateWidgetViews gets the same
     * views, address and id that started it; the execute parameter is ignored.
     */
    private class WeatherUpdateTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherUpdateTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String addressId) {
            super();
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // The result may be null, and updateWidgetViews treats null as missing data and may
            // request a refresh.
            return addressManager.getWeatherData(context, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            updateWidgetViews(context, manager, widgetId, views, address, addressId, weather);
        }
    }

    /**
     * Fills the clock, date and address, then the weather for the current hour. It uses the
     * current reading if its hour matches now, otherwise the matching hourly entry, and otherwise
     * leaves the weather fields as they are. Null weather shows dashes. It then wires the buttons
     * and the settings tap and pushes the views.
     */
    private void updateWidgetViews(Context context, AppWidgetManager widgetManager, int widgetId, RemoteViews views, Address address, String addressId, WeatherEntity weather) {
        String dayName = TimeFormatter.formatCurrentDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);
        // Offset from UTC in milliseconds, plus daylight saving when it is in effect; UTC+1 in
        // summer with a one-hour saving gives 3600000 + 3600000 = 7200000.
        int timeZoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timeZoneOffset += TimeZone.getDefault().getDSTSavings();
        }
        String defaultHour = TimeFormatter.formatTimeWithOffset(timeZoneOffset, "HH:mm");
        // The 24-hour string is always computed, and the 12-hour one replaces it when timeFormat
        // is "12h".
        defaultHour = (timeFormat.equals("12h")) ? TimeFormatter.formatTimeWithOffset(timeZoneOffset, "hh:mm a") : defaultHour;
        views.setTextViewText(R.id.tv_date_time, defaultHour);
        views.setTextViewText(R.id.tv_day_widget, dayName);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        boolean isAskNewData = false;
        if (weather != null) {
            int widgetOffset = 0;
            try {
                // The offset string is in hours and is turned into milliseconds; "5.5" gives 5.5 *
                // 3600000 = 19800000. A string that cannot be parsed is logged and leaves the
                // value at 0.
                widgetOffset = (int) ((Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000));
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The device offset is kept whatever the weather data reports
            timeZoneOffset = (widgetOffset != timeZoneOffset) ? timeZoneOffset : widgetOffset;
            // Both strings use the yyMMddHH pattern under the same offset, so they are equal only
            // for the same hour of the same day.
            String currentDate = TimeFormatter.formatTimeWithOffset(timeZoneOffset, "yyMMddHH");
            // Times are in seconds, so they are multiplied by 1000 to get milliseconds.
            String weatherDate = TimeFormatter.formatTime(weather.getCurrently().getTime() * 1000, timeZoneOffset, "yyMMddHH");
            // A match means the current reading is still for this hour, so it is shown directly
            // and no age check is made.
            if (currentDate != null && weatherDate != null && currentDate.equals(weatherDate)) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weather.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weather.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // The Fahrenheit reading is rounded to a whole number before conversion, and
                    // the Celsius result is rounded again.
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weather.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // A null bitmap clears any image set on the background view.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // The new list is discarded at once; the hourly data list from the weather
                // replaces it.
                List<DataHour> hours = new ArrayList<>();
                hours = weather.getHourly().getData();
                DataHour currentHour = null;
                boolean isFound = false;
                // Linear search for the hourly entry whose hour string equals now; null entries
                // are skipped.
                for (int index = 0; index < hours.size(); index++) {
                    currentHour = hours.get(index);
                    if (currentHour != null && currentDate.equals(TimeFormatter.formatTime(currentHour.getTime() * 1000, timeZoneOffset, "yyMMddHH"))) {
                        isFound = true;
                        break;
                    }
                }
                // When no hour matches, none of the weather fields are set.
                if (isFound) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(currentHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(currentHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(currentHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                    // Unlike the current-reading branch, this one also queues a refresh when the
                    // stored data is at least 1800000 ms (30 minutes) old.
                    if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                        startRefreshService(context, address, null);
                    }
                }
            }
        } else {
            // An address id already in pendingAddressIds is not requested again. A new request
            // also switches the refresh button to its animation view further down.
            isAskNewData = !WidgetStateHelper.pendingAddressIds.contains(addressId);
            if (isAskNewData) {
                startRefreshService(context, address, null);
            }
            // With no data, the address line and the summary show dashes, and the temperature
            // fields are blanked.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // All three buttons broadcast back to this provider and differ only in the action extra.
        PendingIntent pendingIntentNext = createActionIntent(context, widgetId,
                WidgetProviderTrans.WIDGET_NEXT);
        PendingIntent pendingIntentPrevious = createActionIntent(context, widgetId,
                WidgetProviderTrans.WIDGET_PREVIOUS);
        PendingIntent pendingIntentRefresh = createActionIntent(context, widgetId,
                WidgetProviderTrans.WIDGET_REFRESH);
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateHelper.isWidgetRefreshing(widgetId));
        // A non-empty entry in WidgetStateHelper's map, set by the refresh action, swaps the
        // refresh button for its animation view.
        if (WidgetStateHelper.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A request started by this draw also shows the animation, even when the map has no entry
        // for the widget.
        if (isAskNewData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent openSettingIntent = new Intent(context, SettingActivity.class);
        // A per-widget action makes each widget's settings intent distinct, so FLAG_UPDATE_CURRENT
        // does not overwrite another widget's extras.
        openSettingIntent.setAction(String.valueOf(widgetId));
        openSettingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task.
        openSettingIntent.setFlags
                (Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity
                (context, 0, openSettingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The whole widget area opens settings; the button targets set above are on child views.
        views.setOnClickPendingIntent(R.id.ll_widget, pendingIntentSetting);

        // Runs on the main thread from onPostExecute, after the background load.
        widgetManager.updateAppWidget(widgetId, views);
    }

    public WidgetProviderTrans() {
        super();
    }

    /**
     * Both preferences are stored as strings. Anything other than "true" (ignoring case),
     * including a missing value, parses as false and gives 24-hour time and Celsius.
     */
    public void loadUnitSettings(Context context) {
        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (is12Hour) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Layout for a widget with no addresses: the date, the device-local time in the chosen format,
     * and a tap that opens settings with the widget id.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews viewEmpty = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dayName = TimeFormatter.formatCurrentDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);
        viewEmpty.setTextViewText(R.id.tv_day_widget_empty, dayName);
        if (timeFormat.equals("12h")) {
            // Uses the current system time directly, with no offset calculation as in the full
            // layout.
            viewEmpty.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            viewEmpty.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent openSettingIntent = new Intent(context, SettingActivity.class);
        openSettingIntent.setAction(String.valueOf(widgetId));
        openSettingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);
        openSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity
                (context, 0, openSettingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        viewEmpty.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntentSetting);
        return viewEmpty;
    }

    private PendingIntent createActionIntent(Context context, int widgetId,
                                             String action) {
        // An explicit broadcast to the runtime class, so this same provider's onReceive handles
        // the tap.
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.rennevia.widgets.weather.forecastWIDGET_ACTION", action);
        // Adding the widget id to the action keeps the pending intents for different widgets and
        // buttons distinct; otherwise FLAG_UPDATE_CURRENT would let one widget's extras replace
        // another's.
        intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues a refresh request. Within this class, callers pass either an address with a null id
     * or an id with a null address.
     */
    public void startRefreshService(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetTransService.class);
        intent.putExtra("WIDGET_REFRESH",
                "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetTransService.enqueue(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent serviceIntent = new Intent(context, WidgetTransService.class);
            WidgetTransService.enqueue(context, serviceIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateHelper.clearWidgetState(context);
            boolean isServiceRunning = WeatherUtils.isServiceRunning(context, WidgetTransService.class);
            if (isServiceRunning) {
                context.stopService(new Intent(context, WidgetTransService.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIds) {
        loadUnitSettings(context);
        for (int widgetId : widgetIds) {
            try {
                updateWidget(context, widgetManager, widgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, widgetManager, widgetIds);
    }

    public static final String WIDGET_NEXT = "WIDGET_NEXT";
    public static final String WIDGET_PREVIOUS = "WIDGET_PREVIOUS";
    public static final String WIDGET_REFRESH = "WIDGET_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts first. Button broadcasts carry the
        // custom action extra; broadcasts with no extras stop here.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Stays -1 when no widget id extra is present; the stepping methods would then read and
        // write state under the key "-1".
        int appWidgetId = -1;
        String action = "";
        if (extras.containsKey("com.rennevia.widgets.weather.forecastWIDGET_ACTION")) {
            action = extras.getString(
                    "com.rennevia.widgets.weather.forecastWIDGET_ACTION", "");
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Broadcasts without the action extra, such as standard update broadcasts, were already
        // handled by super and need nothing more.
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (addressManager == null) {
                addressManager = new WidgetAddressManager();
            }
            if (action.equals(WIDGET_NEXT)) {
                addressManager.showNextAddress(context, appWidgetId);
            }
            if (action.equals(WIDGET_PREVIOUS)) {
                addressManager.showPreviousAddress(context, appWidgetId);
            }
            if (action.equals(WIDGET_REFRESH)) {
                // Refresh removes the id from pendingAddressIds, marks the widget as refreshing,
                // redraws so the animation shows, and then queues the service with only the id.
                String addressId = WidgetStateHelper.getWidgetAddressId(context, appWidgetId);
                if (WidgetStateHelper.pendingAddressIds.contains(addressId)) {
                    WidgetStateHelper.pendingAddressIds.remove(addressId);
                }
                // A non-empty id makes isWidgetRefreshing true for this widget until
                // clearRefreshing is called with that id; an empty id leaves it idle.
                WidgetStateHelper.setWidgetAddressId(appWidgetId, addressId);
                WeatherUtils.refreshWidgets(context);
                startRefreshService(context, null, addressId);
            }
        }
    }

}

/*
 * Renders each home-screen weather widget from the address assigned to its id. Cached forecast
 * data is loaded off the main thread and bound into a RemoteViews layout showing time, date,
 * address, summary, icon, background and temperature. If no address is assigned, an empty layout
 * that opens settings is shown instead. Button taps come back to this provider as broadcasts
 * carrying an action extra and the widget id, and onReceive routes them to the address manager or
 * to WidgetService. The temperatureUnit and timeFormat fields are shared between loadPreferences
 * and the rendering methods, so preferences are loaded before each layout is built.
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
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.service.WidgetService;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Defaults used until loadPreferences runs; rendering compares against the exact strings "C"
	 * and "12h".
	 */
	private String temperatureUnit = "C";
	private String timeFormat = "12h";
	/**
	 * Holds the most recently started load; each updateWidget call replaces it.
	 */
	private WeatherLoadTask weatherTask = null;
	private PreferenceHelper preferences = null;
	/**
	 * Created lazily by both updateWidget and onReceive, since either can be the first entry point
	 * on a provider instance.
	 */
	private WidgetAddressManager dataManager;

	public WidgetProvider() {
		preferences = new PreferenceHelper();
	}

	/**
	 * Takes one of two paths for a widget: an empty layout, bound synchronously, when no address
	 * is assigned, or an asynchronous load that ends in bindWidgetViews.
	 */
	public void updateWidget(final Context context, final AppWidgetManager manager, final int widgetId) {
		if (dataManager == null) dataManager = new WidgetAddressManager();
		preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
		Address address = dataManager.getAddressForWidget(context, 0, widgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.view_widget);

		if (address == null) {
			loadPreferences(context);
			views = createEmptyViews(context,widgetId);
			manager.updateAppWidget(widgetId, views);
		} else {
			// The location key is derived from the geometry's latitude and longitude and is empty
			// when there is no geometry. The same key is used to fetch cached weather and to check
			// the pending-refresh set.
			final String locationKey = address.getGeometry() == null ? "" : WeatherUtils.getAddressId(address
					.getGeometry().getLocation().getLat(), address
					.getGeometry().getLocation().getLng());
			weatherTask = new WeatherLoadTask(context, manager, widgetId, views, address, locationKey);
			// The string argument is ignored by doInBackground.
			weatherTask.execute("");
		}

	}

	/**
	 * Fills every part of the layout from the address and the possibly null weather entity, wires
	 * the buttons, and pushes the result with updateAppWidget as its last step.
	 */
	private void bindWidgetViews(final Context context, final AppWidgetManager manager, final int widgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {
		boolean needRefresh = false;

		String currentDate = TimeFormatter.formatCurrentDate(context,
				"EEE")
						+ " "
						+ TimeFormatter.getCurrentDate(context);
		// Builds the device's current UTC offset in milliseconds: the raw offset plus DST savings
		// when daylight time is in effect. For example, a raw offset of +1h in summer with 1h DST
		// gives 3,600,000 + 3,600,000 = 7,200,000.
		int currentOffset = TimeZone.getDefault().getRawOffset();
		if (TimeZone.getDefault().inDaylightTime(
				Calendar.getInstance().getTime())) {
			currentOffset = currentOffset
					+ TimeZone.getDefault().getDSTSavings();
		}
		String currentTime = TimeFormatter.formatTimeWithOffset(currentOffset,
				"HH:mm");

		// The 12-hour setting replaces the 24-hour string computed just above.
		if (timeFormat.equals("12h")) {
			currentTime = TimeFormatter.formatTimeWithOffset(currentOffset,
					"hh:mm a");
		}

		views.setTextViewText(R.id.tv_date_time, currentTime);
		views.setTextViewText(R.id.tv_day_widget, currentDate);
		views.setTextViewText(R.id.tv_address_widget,
				address.getFormatted_address());

		// The default background is set first, so it remains whenever no forecast data is bound
		// below.
		views.setImageViewResource(R.id.iv_default_background_widget,
				R.drawable.partly_cloudy_day_widget_bg);

		if (weatherEntity != null) {
			int widgetOffset = 0;
			try {
				// The forecast offset is a string in hours converted to milliseconds, so "5.5"
				// becomes 5.5 × 3,600,000 = 19,800,000. Any parse failure falls back to 0.
				widgetOffset = (int) (Float
						.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
			} catch (Exception ex) {
				DebugLog.loge(ex);
				widgetOffset = 0;
			}

			// The device's offset is used whatever the forecast reports
			if (widgetOffset != currentOffset) {
				widgetOffset = currentOffset;
			}

			// Both timestamps are formatted to hour precision, so they are equal only within the
			// same clock hour. At 14:20 now with a 'currently' snapshot taken at 13:55, the
			// strings end in "14" and "13", so the hourly data is searched.
			String dateForUpdate = TimeFormatter.formatTimeWithOffset(widgetOffset,
					"yyMMddHH");
			String entityDate = TimeFormatter.formatTime(
					weatherEntity.getCurrently().getTime() * 1000, widgetOffset,
					"yyMMddHH");

			boolean isMatch = false;
			ArrayList<DataHour> hours = new ArrayList<DataHour>();
			DataHour mathchedDataHour = null;

			// If the snapshot belongs to the current hour, the 'currently' block is shown.
			// Otherwise the hourly list is scanned for the entry whose hour equals now.
			if (entityDate == null || entityDate != null
					&& !dateForUpdate.equals(entityDate)) {

				isMatch = false;
				hours = weatherEntity.getHourly().getData();
				// Null entries are skipped and the first match wins. If nothing matches, the
				// summary, icon and temperature are not set at all.
				for (int i = 0; i < hours.size(); ++i) {
					DataHour hour = hours.get(i);
					if (hour == null)
						continue;
					String hourDate = TimeFormatter.formatTime(
							hour.getTime() * 1000, widgetOffset, "yyMMddHH");

					// isMatch takes the comparison result on every iteration, so after the loop it
					// tells whether the break was reached.
					if (isMatch = dateForUpdate.equals(hourDate)) {
						mathchedDataHour = hour;
						break;
					}
				}

				if (isMatch) {
					views.setTextViewText(R.id.tv_address_widget,
							address.getFormatted_address());
					views.setTextViewText(
							R.id.tv_summary_widget,
							WeatherUtils.translateSummary(
									mathchedDataHour.getSummary(), context));
					views.setImageViewResource(
							R.id.iv_weather_status_widget,
							WeatherUtils.getWeatherIconResource(mathchedDataHour
									.getIcon()));
					views.setImageViewResource(
							R.id.iv_default_background_widget,
							WeatherUtils.getBackgroundResource(mathchedDataHour.getIcon()));
					// Forecast temperatures are treated as Fahrenheit. Celsius is computed from
					// the already rounded Fahrenheit value (71.6 becomes 72 before conversion),
					// and the converted result is rounded again.
					if (temperatureUnit.equals("C")) {
						views.setTextViewText(
								R.id.tv_temperature_widget,
								""
										+ Math.round(WeatherUtils
												.fahrenheitToCelsius(Math.round(mathchedDataHour
														.getTemperature()))));
						views.setTextViewText(R.id.tv_temperature_type, "O C");
					} else {
						views.setTextViewText(R.id.tv_temperature_widget, ""
								+ Math.round(mathchedDataHour.getTemperature()));
						views.setTextViewText(R.id.tv_temperature_type, "O F");
					}
					views.setImageViewBitmap(R.id.iv_background_widget, null);
					// 1,800,000 ms is 30 minutes. Older data is still displayed while a refresh
					// for this address is enqueued; this check runs only on the hourly-match path.
					if (System.currentTimeMillis()
							- weatherEntity.getUpdatedTime() >= 1800000L) {
						requestRefresh(context, address, null);
					}

				}
			} else {
				views.setTextViewText(R.id.tv_address_widget,
						address.getFormatted_address());
				views.setTextViewText(
						R.id.tv_summary_widget,
						WeatherUtils.translateSummary(
								weatherEntity.getCurrently().getSummary(), context));
				views.setImageViewResource(
						R.id.iv_weather_status_widget,
						WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently()
								.getIcon()));
				views.setImageViewResource(
						R.id.iv_default_background_widget,
						WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
				if (temperatureUnit.equals("C")) {
					views.setTextViewText(
							R.id.tv_temperature_widget,
							""
									+ Math.round(WeatherUtils
											.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently()
													.getTemperature()))));
					views.setTextViewText(R.id.tv_temperature_type, "O C");
				} else {
					views.setTextViewText(R.id.tv_temperature_widget, ""
							+ Math.round(weatherEntity.getCurrently().getTemperature()));
					views.setTextViewText(R.id.tv_temperature_type, "O F");
				}
				views.setImageViewBitmap(R.id.iv_background_widget, null);
			}

		} else {

			// With no cached data, a refresh is enqueued only when the key is not already pending,
			// so repeated redraws do not queue duplicate requests. needRefresh then forces the
			// spinner on below.
			if (!WidgetStateHelper.pendingAddressIds.contains(locationKey)) {
				needRefresh = true;
				requestRefresh(context, address, null);
			}

			views.setTextViewText(R.id.tv_address_widget, "--");
			views.setTextViewText(R.id.tv_summary_widget, "--");

			views.setImageViewResource(R.id.iv_weather_status_widget,
					WeatherUtils.getWeatherIconResource(""));
			views.setImageViewResource(R.id.iv_default_background_widget,
					WeatherUtils.getBackgroundResource(""));

			views.setTextViewText(R.id.tv_temperature_widget, "");
			views.setTextViewText(R.id.tv_temperature_type, "");
		}

		// Each button gets its own broadcast back to this provider, distinguished by the action
		// extra that onReceive reads.
		PendingIntent pendingIntentWidgetNext = createActionIntent(context,
				widgetId, "WIDGET_NEXT");
		PendingIntent pendingIntentWidgetPrevious = createActionIntent(context,
				widgetId, "WIDGET_PREVIOUS");
		PendingIntent pendingIntentWidgetRefresh = createActionIntent(context,
				widgetId, "WIDGET_REFRESH");

		views.setOnClickPendingIntent(R.id.iv_next_widget,
				pendingIntentWidgetNext);
		views.setOnClickPendingIntent(R.id.iv_previous_widget,
				pendingIntentWidgetPrevious);
		views.setOnClickPendingIntent(R.id.iv_refresh_widget,
				pendingIntentWidgetRefresh);

		// The next and previous buttons are hidden, although their click intents stay attached.
		views.setViewVisibility(R.id.iv_next_widget, View.GONE);
		views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
		DebugLog.loge("isWidgetRefreshing: "
				+ WidgetStateHelper.isWidgetRefreshing(widgetId));

		// The spinner and the static refresh icon are mutually exclusive, chosen by the widget's
		// refreshing state.
		if (WidgetStateHelper.isWidgetRefreshing(widgetId)) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation,
					View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation,
					View.GONE);
		}

		// This overrides the state check above, so the spinner appears as soon as this bind has
		// enqueued a refresh.
		if (needRefresh) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation,
					View.VISIBLE);
		}

		Intent launch = new Intent(context, SettingActivity.class);
		// Using the widget id as the action makes each widget's launch intent distinct. With
		// request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras would share,
		// and overwrite, one PendingIntent.
		launch.setAction(String.valueOf(widgetId));
		launch.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
		| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntentWidget = PendingIntent.getActivity(context,
				0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.ll_widget, pendingIntentWidget);
		manager.updateAppWidget(widgetId, views);

	}

	/**
	 * Captures everything bindWidgetViews needs. The weather read runs on a background thread, and
	 * binding runs on the main thread in onPostExecute.
	 */
	private class WeatherLoadTask extends
	AsyncTask<String, Integer, WeatherEntity> {
		private Context context;
		private AppWidgetManager manager;
		private int widgetId;
		private RemoteViews views;
		private Address address;
		private String locationKey;

		public WeatherLoadTask(Context context, AppWidgetManager manager,
				int widgetId, RemoteViews views, Address address,
				String locationKey) {
			this.context = context;
			this.manager = manager;
			this.widgetId = widgetId;
			this.views = views;
			this.address = address;
			this.locationKey = locationKey;
		}

		@Override
		protected WeatherEntity doInBackground(String... params) {
			// Preferences are re-read before every bind, so a change to the unit or time-format
			// setting shows up on the next update.
			loadPreferences(context);
			return dataManager.getWeatherData(context, locationKey);
		}

		@Override
		protected void onPostExecute(WeatherEntity result) {
			showWeather(result);

		}

		protected void showWeather(WeatherEntity weatherEntity) {
			bindWidgetViews(context, manager, widgetId, views, address, locationKey, weatherEntity);
		}
	}

	/**
	 * Both settings are stored as strings and parsed with Boolean.parseBoolean. Anything but
	 * "true" (in any case), including null, selects 24h and Celsius.
	 */
	public void loadPreferences(Context context) {
		if (Boolean
				.parseBoolean(PreferenceHelper.getStringKey(
						"KEY_FORMAT_TIME_12H",
						context))) {
			timeFormat = "12h";
		} else {
			timeFormat = "24h";
		}
		if (Boolean
				.parseBoolean(PreferenceHelper.getStringKey(
						"KEY_FAHRENHEIT_TEMPERATURE",
						context))) {
			temperatureUnit = "F";
		} else {
			temperatureUnit = "C";
		}
	}

	/**
	 * The time comes straight from the device clock through UtilsLib, without the offset
	 * calculation used in bindWidgetViews. The launch intent carries EXTRA_APPWIDGET_ID so the
	 * settings screen knows which widget to configure.
	 */
	public RemoteViews createEmptyViews(Context context, int widgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.view_widget_empty);
		String currentDate = TimeFormatter.formatCurrentDate(context,
				"EEE")
						+ " "
						+ TimeFormatter.getCurrentDate(context);
		views.setTextViewText(R.id.tv_day_widget_empty, currentDate);
		views.setImageViewResource(R.id.iv_background_widget_empty,
				R.drawable.partly_cloudy_day_widget_bg);
		if (timeFormat.equals("12h")) {
			String normalTime = UtilsLib.getDateTime(
					System.currentTimeMillis(),
					"hh:mm a");
			views.setTextViewText(R.id.tv_time_widget_empty, normalTime);
		} else {
			String normalTime = UtilsLib.getDateTime(
					System.currentTimeMillis(),
					"HH:mm");
			views.setTextViewText(R.id.tv_time_widget_empty, normalTime);
		}
		Intent launch = new Intent(context, SettingActivity.class);
		launch.setAction(String.valueOf(widgetId));
		launch.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
		| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntentWidget = PendingIntent.getActivity(context,0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntentWidget);

		return views;
	}

	/**
	 * Builds a broadcast aimed at this provider's own class, carrying the widget id and the action
	 * name as extras for onReceive to decode.
	 */
	private PendingIntent createActionIntent(Context context, int appWidgetId,
			String action) {
		Intent intent = new Intent(context, this.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("com.rennevia.widgets.weather.forecastWIDGET_ACTION", action);

		// The action carries the widget id so each widget gets its own PendingIntent
		intent.setAction(action + String.valueOf(appWidgetId));
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

	}

	/**
	 * Callers pass either an address (from binding) or a location key (from the refresh button),
	 * leaving the other null. The service receives both extras as given.
	 */
	public void requestRefresh(Context context, Address entity,
			String key) {

		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
		intent.putExtra("ADDRESS_ENTITY", entity);
		intent.putExtra("ADDRESS_ENTITY_ID", key);
		WidgetService.enqueue(context, intent);
	}

	/**
	 * Starts the service when the first widget instance is enabled; any exception from enqueuing
	 * is swallowed.
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		try {
			Intent intent = new Intent(context, WidgetService.class);
			WidgetService.enqueue(context, intent);
		} catch (Exception ex) {
		}

	}

	/**
	 * Clears stored widget state and stops the service if it is running before delegating to the
	 * superclass. Exceptions are swallowed so super.onDisabled still runs.
	 */
	@Override
	public void onDisabled(Context context) {

		try {
			WidgetStateHelper.clearWidgetState(context);
			if (WeatherUtils.isServiceRunning(context,
					WidgetService.class)) {
				Intent intent = new Intent(context, WidgetService.class);
				context.stopService(intent);
			}
		} catch (Exception ex) {
		}

		super.onDisabled(context);
	}

	/**
	 * Each widget id is updated independently, so an exception for one widget does not stop the
	 * rest.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			try {
				updateWidget(context, appWidgetManager, appWidgetId);
			} catch (Exception ex) {
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only intents that carry the custom action extra are handled here. Standard widget
		// broadcasts fall through to super.onReceive, which dispatches them to onUpdate, onEnabled
		// and onDisabled. appWidgetID stays -1 when the id extra is absent.
		if (intent != null && intent.getExtras() != null) {
			String appWidgetAction = "";
			int appWidgetID = -1;
			Bundle bundle = intent.getExtras();

			if (bundle.containsKey("com.rennevia.widgets.weather.forecastWIDGET_ACTION")) {
				appWidgetAction = bundle.getString(
						"com.rennevia.widgets.weather.forecastWIDGET_ACTION", "");
			}

			if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
			{
				appWidgetID = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			if (!appWidgetAction.isEmpty()) {
				DebugLog.loge("[" + appWidgetID + "]: " + appWidgetAction);
				if (dataManager == null) dataManager = new WidgetAddressManager();
				if (appWidgetAction.equals("WIDGET_NEXT")) {
					dataManager.showNextAddress(context, appWidgetID);
				}
				if (appWidgetAction.equals("WIDGET_PREVIOUS")) {
					dataManager.showPreviousAddress(context, appWidgetID);
				}
				// The key is removed from the pending set and stored back for the widget before
				// all widgets are redrawn. The redraw therefore no longer treats the key as
				// pending, and an explicit refresh for that key is then enqueued.
				if (appWidgetAction.equals("WIDGET_REFRESH")) {
					String key = WidgetStateHelper.getWidgetAddressId(context,
							appWidgetID);
					if (WidgetStateHelper.pendingAddressIds.contains(key)) {
						WidgetStateHelper.pendingAddressIds.remove(key);
					}
					WidgetStateHelper.setWidgetAddressId(appWidgetID, key);
					WeatherUtils.refreshWidgets(context);

					requestRefresh(context, null, key);
				}

			}
		}
		super.onReceive(context, intent);
	}
}

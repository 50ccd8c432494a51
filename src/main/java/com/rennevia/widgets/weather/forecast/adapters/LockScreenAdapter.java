/*
 * Drives a two-page lock screen shown from a Service: position 0 is a banner with a clock, current
 * conditions, an hourly strip and an unlock bar, and position 1 holds full current readings, an
 * hourly strip and a daily list. The constructor registers with the three WeatherAdHolder listener
 * lists and a minute time-tick receiver, and it works out the offset used for sunrise, sunset and
 * hourly times. destroyItem undoes the listener registration, and unregisterTimeTick must be
 * called to drop the receiver. Each page reads the unit and clock preferences when it is
 * instantiated. The banner's settings button opens a dialog that starts or stops the lock screen
 * service and schedules or cancels three daily alarms.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rennevia.widgets.weather.forecast.FeatureFlags;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.weather.Currently;
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.service.AlarmService;
import com.rennevia.widgets.weather.forecast.service.ServiceLockScreen;
import com.rennevia.widgets.weather.forecast.utils.NotificationChecker;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.ItemClickListener;
import com.rennevia.widgets.weather.forecast.weather.ItemTouchListener;
import com.rennevia.widgets.weather.forecast.weather.UnlockBar;
import com.rennevia.widgets.weather.forecast.weather.UnlockListener;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.rennevia.widgets.weather.forecast.weather.listeners.current.CurrentWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.listeners.daily.DailyWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.listeners.hourly.HourlyWeatherListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * The bind methods treat temperatures as Fahrenheit, wind as mph, precipitation as inches and
 * pressure as hPa, and convert only when a preference asks for another unit.
 */
public class LockScreenAdapter extends PagerAdapter implements CurrentWeatherListener, DailyWeatherListener, HourlyWeatherListener, ItemTouchListener {
	private WeatherEntity weather;
	/**
	 * Milliseconds from UTC for the location's times. It stays 0 when the weather's offset fails
	 * to parse, and it takes the device offset when weather is null.
	 */
	private int utcOffsetMillis = 0;
	private Context context;
	private String locationName;
	private ItemClickListener actionListener;
	private LockScreenCallback callback;

	private ViewPager pager;
	private UnlockListener unlockListener;
	private NotificationChecker notificationChecker;
	/**
	 * Instance used for the boolean preferences; string and int preferences go through
	 * PreferenceHelper's static methods.
	 */
	private PreferenceHelper preferences = new PreferenceHelper();
	/**
	 * Registered in the constructor for ACTION_TIME_TICK, which the system sends each minute, so
	 * the banner clock refreshes without polling.
	 */
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};
	/**
	 * The banner clock views are kept outside LockScreenViews so updateTime can reach them. They
	 * stay null until the banner page is bound, and updateTime does nothing before then.
	 */
	private TextView hourView;
	private TextView typeTimeView;

	public LockScreenAdapter(Service context, WeatherEntity weather, String name, ItemClickListener actionListener,
	                         LockScreenCallback callback, UnlockListener unlockListener, NotificationChecker checker, ViewPager vp) {
		this.context = context;
		this.weather = weather;
		this.actionListener = actionListener;
		this.callback = callback;
		this.unlockListener = unlockListener;
		locationName = name;

		// These registrations and the receiver below pair with destroyItem and unregisterTimeTick,
		// which undo them.
		WeatherAdHolder.currentWeather.register(this);
		WeatherAdHolder.dailyWeather.register(this);
		WeatherAdHolder.hourlyWeather.register(this);
		notificationChecker = checker;
		this.pager = vp;

		context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

		if (FeatureFlags.isProduction) {

		}
		if (weather != null) {
			try {
				// The offset is in hours as a decimal string: "5.5" gives 5.5 × 3,600,000 =
				// 19,800,000 ms and "-3" gives -10,800,000. An int holds any real zone offset,
				// since ±14 h is 50,400,000.
				utcOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
			} catch (NumberFormatException ignore) {
			}
		}
		// Device offset including daylight saving: a raw +1 h zone with 1 h of savings in summer
		// gives 7,200,000 ms.
		int currentOffset = TimeZone.getDefault().getRawOffset();
		if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
			currentOffset += TimeZone.getDefault().getDSTSavings();
		}

		// Sunrise, sunset and the hours are the location's, so the device's offset stands in only
		// when there is no weather to give the location's.
		if (weather == null) {
			utcOffsetMillis = currentOffset;
		}
	}

	public void unregisterTimeTick() {
		try {
			// Undoes the constructor's registerReceiver. Android throws if the receiver is not
			// registered, for example on a second call, and that exception is only logged.
			context.unregisterReceiver(timeTickReceiver);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	@Override
	public void onItemTouch(View v, int pos) {
		// The hourly strips call this on touch; stopping the pager from intercepting lets the
		// horizontal list scroll instead of swiping pages.
		pager.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public Object instantiateItem(ViewGroup parent, int position) {
		// Position 0 inflates the banner and position 1 the details. Any other position returns a
		// blank View that is never added, but getCount keeps positions to 0 and 1. Each call gets
		// a fresh LockScreenViews, so the pages share no holder.
		View rootView = new View(context);
		LockScreenViews views = new LockScreenViews();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (position) {
			case 0:
				rootView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
				assert rootView != null;
				parent.addView(rootView, 0);//add view at position 0
				bindBannerViews(rootView, views);
				break;
			case 1:
				rootView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
				assert rootView != null;
				// Index 1 places the details page after the banner among the pager's children.
				parent.addView(rootView, 1);
				bindDetailsViews(rootView, views);
				break;
		}

		// The page view itself is the key object, which is why isViewFromObject compares by
		// identity.
		return rootView;
	}

	private void bindDetailsViews(View rootView, LockScreenViews views) {
		final LockScreenViews holder = views;
		// With null weather the details layout appears with nothing bound. The code below takes
		// index 0 of the daily data as today, so it needs at least one day.
		if (weather != null) {
			boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
			boolean is12Hours = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

			holder.topAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_lock_top);
			holder.bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_lock_botton);
			views.temperatureView = (TextView) rootView.findViewById(R.id.tv_temperature_lock_details);
			views.temperatureUnitView = (TextView) rootView.findViewById(R.id.tv_type_temperature_details);
			views.maxTempDetailsView = (TextView) rootView.findViewById(R.id.tv_temperature_max_lock_details);
			views.minTempDetailsView = (TextView) rootView.findViewById(R.id.tv_temperature_min_lock_details);
			views.windDirectionDetailsView = (TextView) rootView.findViewById(R.id.tv_wind_details);
			views.windSpeedDetailsView = (TextView) rootView.findViewById(R.id.tv_wind_speed_details);
			views.summaryDetailsView = (TextView) rootView.findViewById(R.id.tv_summary_details);
			views.precipIconView = (ImageView) rootView.findViewById(R.id.iv_precip_type_lock_details);
			views.dayList = (RecyclerView) rootView.findViewById(R.id.rv_day_lock_details);
			views.hourList = (RecyclerView) rootView.findViewById(R.id.rv_hour_lock_details);
			views.nameView = (TextView) rootView.findViewById(R.id.tv_name_lock);
			views.humidityView = (TextView) rootView.findViewById(R.id.tvHumidityLock);
			views.precipitationView = (TextView) rootView.findViewById(R.id.tvPrecipitationLock);
			views.windChillView = (TextView) rootView.findViewById(R.id.tvWindChillLock);
			views.sunriseView = (TextView) rootView.findViewById(R.id.tvSunriseLock);
			views.dewPointView = (TextView) rootView.findViewById(R.id.tvDewPointLock);
			views.cloudCoverView = (TextView) rootView.findViewById(R.id.tvCloudCoverLock);
			views.pressureView = (TextView) rootView.findViewById(R.id.tvPressureLock);
			views.sunsetView = (TextView) rootView.findViewById(R.id.tvSunsetLock);
			views.weatherIconView = (ImageView) rootView.findViewById(R.id.iv_weather_details_lock);
			views.shareButton = (ImageView) rootView.findViewById(R.id.iv_share_details_lock);
			views.rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_details_lock);

			final Currently currently = weather.getCurrently();
			final ArrayList<DataDay> dailyList = weather.getDaily().getData();
			final ArrayList<DataHour> hourlyList = weather.getHourly().getData();
			final DataDay today = weather.getDaily().getData().get(0);
			final String timeZoneName = weather.getTimezone();

			holder.nameView.setText(locationName);
			views.nameView.setSelected(true);

			views.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionListener.onItemClick(v, true);
				}
			});

			views.rateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionListener.onItemClick(v, true);
				}
			});

			// Fractions become percentages: a cloud cover of 0.42 shows "42 %".
			views.cloudCoverView.setText(Math.round(currently.getCloudCover() * 100) + " " + "%");
			views.precipIconView.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
			views.weatherIconView.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
			views.humidityView.setText(Math.round(currently.getHumidity() * 100) + " " + "%");

			// 0 = mmHg, 1 = hPa, 2 = atm, otherwise mbar
			int pressUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
			if (pressUnit == 0) {
				views.pressureView.setText((WeatherUtils.hpaToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str)));
			} else if (pressUnit == 1) {
				views.pressureView.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
			} else if (pressUnit == 2) {
				views.pressureView.setText(WeatherUtils.hpaToAtm(currently.getPressure()) + " " + context.getString(R.string.atm_str));
			} else {
				views.pressureView.setText(WeatherUtils.hpaToMbar(currently.getPressure()) + " " + context.getString(R.string.mbar_str));
			}

			// Dew point shows as a bare rounded number, converted to Celsius unless the Fahrenheit
			// preference is set.
			views.dewPointView.setText("" + Math.round(isFahrenheit ? currently.getDewPoint()
					: WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
			views.summaryDetailsView.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
			views.windDirectionDetailsView.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

			if (!is12Hours) {
				// These times are Unix seconds. The long literal keeps the millisecond product in
				// long arithmetic, and utcOffsetMillis gives the location's clock rather than the
				// device's.
				views.sunriseView.setText(TimeFormatter.formatTime(
						weather.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "HH:mm"));
				views.sunsetView.setText(TimeFormatter.formatTime(
						weather.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "HH:mm"));
			} else {
				// "hh:mm a" gives a 12-hour time with its marker, such as "06:42 AM".
				views.sunriseView.setText(TimeFormatter.formatTime(
						weather.getDaily().getData().get(0).getSunriseTime() * 1000L, utcOffsetMillis, "hh:mm a"));
				views.sunsetView.setText(TimeFormatter.formatTime(
						weather.getDaily().getData().get(0).getSunsetTime() * 1000L, utcOffsetMillis, "hh:mm a"));
			}

			// 0 = km/h, 1 = mi/h, otherwise m/s
			int windSpeedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
			if (windSpeedType == 0) {
				views.windSpeedDetailsView.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
			} else if (windSpeedType == 1) {
				views.windSpeedDetailsView.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
			} else {
				views.windSpeedDetailsView.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
			}

			int preType = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
			// 0 shows millimetres; any other saved value shows inches.
			if (preType == 0) {
				// "#.######" prints up to six decimals and drops trailing zeros, so 1.5 shows
				// "1.5" and 0 shows "0".
				DecimalFormat df = new DecimalFormat("#.######");
				views.precipitationView.setText(df.format(WeatherUtils.inchToMillimeter(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
			} else {
				// Inches use four fixed decimals in the default locale, with no space before the
				// unit: 0.0123 shows "0.0123" followed by the unit string.
				views.precipitationView.setText(String.format("%.4f", (currently.getPrecipIntensity())) + context.getString(R.string.inch_str));
			}

			if (isFahrenheit) {
				// The wind chill view shows the apparent temperature.
				views.windChillView.setText("" + Math.round(currently.getApparentTemperature()));
				views.temperatureUnitView.setText("f");
				views.temperatureView.setText("" + Math.round(currently.getTemperature()));
				views.minTempDetailsView.setText("" + Math.round(today.getTemperatureMin()));
				views.maxTempDetailsView.setText("" + Math.round(today.getTemperatureMax()));
			} else {
				views.windChillView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
				views.temperatureUnitView.setText("c");
				// Celsius readings from 1 to 9 get a leading zero: 41 °F rounds to 5 °C and shows
				// "05". Zero, negatives and values from 10 up show as they are.
				if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10)
						& (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
					views.temperatureView.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
				} else {
					views.temperatureView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
				}
				views.minTempDetailsView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
				views.maxTempDetailsView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
			}
			// Passing this as the touch listener routes list touches to onItemTouch.
			HourStripAdapter hourStripAdapter = new HourStripAdapter(context, hourlyList, utcOffsetMillis, isFahrenheit, is12Hours, null, this);
			// The hourly strip takes the numeric offset, while the daily adapter below takes the
			// zone name.
			LinearLayoutManager hourlyLayoutManager
					= new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			views.hourList.setLayoutManager(hourlyLayoutManager);
			views.hourList.setItemAnimator(new DefaultItemAnimator());
			views.hourList.setAdapter(hourStripAdapter);
			hourStripAdapter.notifyDataSetChanged();

			final DailyForecastAdapter2 forecastAdapter = new DailyForecastAdapter2(context, dailyList, timeZoneName, isFahrenheit, null, null);
			LinearLayoutManager dailyLayoutManager
					= new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
			views.dayList.setLayoutManager(dailyLayoutManager);
			views.dayList.setItemAnimator(new DefaultItemAnimator());
			views.dayList.setNestedScrollingEnabled(true);
			// On API 23 and later the daily list gets a minimum height of 600 pixels.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				views.dayList.setMinimumHeight(600);
			}

			views.dayList.setAdapter(forecastAdapter);
			forecastAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the details page, the banner's listeners and clock views are set up even with null
	 * weather, so the unlock bar and buttons still work. Only the weather fields and the hourly
	 * strip need data.
	 */
	private void bindBannerViews(View rootView, LockScreenViews views) {
		final LockScreenViews finalHolder = views;
		final LockScreenViews holder = views;
		// Any exception while binding leaves the banner partly set up; it is logged.
		try {
			boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
			boolean is12Hours = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
			holder.leftLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_lock_left);
			holder.summaryHomeView = (TextView) rootView.findViewById(R.id.tv_summary_lock);
			holder.temperatureTypeView = (TextView) rootView.findViewById(R.id.tv_type_temperate_lock);
			holder.hourView = (TextView) rootView.findViewById(R.id.tv_time_hour_lock);
			holder.typeTimeView = (TextView) rootView.findViewById(R.id.tv_type_time_lock_home);
			holder.dayView = (TextView) rootView.findViewById(R.id.tv_time_day_lock);
			holder.currentTempView = (TextView) rootView.findViewById(R.id.tv_temperature_lock);
			holder.maxTempView = (TextView) rootView.findViewById(R.id.tv_temperature_max_lock);
			holder.minTempView = (TextView) rootView.findViewById(R.id.tv_temperature_min_lock);
			holder.windSpeedHomeView = (TextView) rootView.findViewById(R.id.tv_wind_speed);
			holder.weatherThumbView = (ImageView) rootView.findViewById(R.id.iv_thumbnail_weather);
			holder.hourHomeList = (RecyclerView) rootView.findViewById(R.id.rv_hour_weather);
			holder.settingsButton = (ImageView) rootView.findViewById(R.id.iv_setting_lock);
			holder.cameraButton = (ImageView) rootView.findViewById(R.id.iv_camera_lock);
			holder.addressView = (TextView) rootView.findViewById(R.id.tv_address_lock);
			holder.unlockBar = (UnlockBar) rootView.findViewById(R.id.iv_unlock);

			// Publishing these two views is what lets the time-tick receiver reach the banner
			// clock.
			hourView = holder.hourView;
			typeTimeView = holder.typeTimeView;

			holder.unlockBar.reset();

			holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
				@Override
				public void onUnlock() {
					// Unlock is forwarded only when an UnlockListener was supplied.
					if (unlockListener != null) {
						unlockListener.onUnlock();
					}

				}
			});
			holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					unlockListener.onTouch();
					// Returning false leaves the event to the bar's own handling, so reporting the
					// touch does not consume the slide.
					return false;
				}
			});

			holder.settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is reported first and the menu opens after. finalHolder carries
					// this page's holder, so later clicks reuse the same dialog.
					actionListener.onItemClick(v, true);
					showLockMenu(finalHolder, v);
				}
			});

			holder.cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionListener.onItemClick(v, true);
				}
			});

			if (weather != null) {
				final Currently currently = weather.getCurrently();
				final DataDay today = weather.getDaily().getData().get(0);

				holder.unlockBar.setContentDescription("Gif");
				holder.addressView.setText(locationName);
				holder.dayView.setText(TimeFormatter.getCurrentDate(context));
				holder.summaryHomeView.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
				holder.weatherThumbView.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
				// First fill of the clock; after this the receiver refreshes it each minute.
				updateTime();
				int windSpeedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
				if (windSpeedType == 0) {
					// The km/h text has no space before the unit, mi/h uses a literal unit, and
					// m/s is spaced.
					holder.windSpeedHomeView.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
							+ context.getString(R.string.distance_km));
				} else if (windSpeedType == 1) {
					holder.windSpeedHomeView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
				} else {
					holder.windSpeedHomeView.setText(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))
							+ " " + context.getString(R.string.distance_mpers));
				}
				if (isFahrenheit) {
					holder.currentTempView.setText("" + Math.round(currently.getTemperature()));
					holder.minTempView.setText(context.getString(R.string.max_temperature) + Math.round(today.getTemperatureMax()));
					holder.maxTempView.setText(context.getString(R.string.min_temperature) + Math.round(today.getTemperatureMin()));
					holder.temperatureTypeView.setText("f");
				} else {
					holder.temperatureTypeView.setText("c");
					if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10)
							& (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
						holder.currentTempView.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
					} else {
						holder.currentTempView.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
					}
					holder.minTempView.setText(context.getString(R.string.max_temperature)
							+ Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
					holder.maxTempView.setText(context.getString(R.string.min_temperature)
							+ Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
				}

				final ArrayList<DataHour> hourlyList = weather.getHourly().getData();
				HourStripAdapter hourlyAdapter = new HourStripAdapter(context, hourlyList, utcOffsetMillis, isFahrenheit, is12Hours,
						null, this);
				LinearLayoutManager hourlyLayoutManager
						= new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
				holder.hourHomeList.setLayoutManager(hourlyLayoutManager);
				holder.hourHomeList.setItemAnimator(new DefaultItemAnimator());
				holder.hourHomeList.setAdapter(hourlyAdapter);
				hourlyAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	private void showLockMenu(final LockScreenViews views, final View v) {
		// The dialog is built once per page holder and then reused. The toggles are re-read from
		// preferences and their listeners re-attached on each show.
		if (views.dialog == null) {
			views.dialog = new Dialog(context);
			views.dialog.getWindow()
					.setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
			View rootView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_rename, null);
			// Android requires requestFeature before any content is set, so this must precede
			// setContentView.
			views.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			// A Service context has no activity window, so the dialog is given a system alert
			// window type to be shown.
			views.dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			views.dialog.setContentView(rootView);
			views.dialog.setCancelable(true);
			WeatherUtils.sizeDialogWindow(context, rootView, 90, WindowManager.LayoutParams.MATCH_PARENT);
		}
		ToggleButton tgLockScreen = (ToggleButton) views.dialog.findViewById(R.id.tg_lock_screen_menu);
		ToggleButton tgNOtification = (ToggleButton) views.dialog.findViewById(R.id.tg_notifi_screen_menu);
		TextView tvDone = (TextView) views.dialog.findViewById(R.id.tvDoneLock);

		// The daily notification flag is stored as the string "true" or "false", while the lock
		// screen flag is a boolean.
		tgNOtification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
		tgLockScreen.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));

		// When notifications are off for the app, the toggle can't be clicked. Its listener also
		// rechecks this and shows a toast instead of scheduling.
		if (notificationChecker.areNotificationsEnabled()) {
			tgNOtification.setClickable(true);
		} else {
			tgNOtification.setClickable(false);
		}
		tgLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// The service is started or stopped together with the saved flag, so the flag
				// tracks what was last requested.
				if (b) {
					startLockService();
					preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
				} else {
					stopLockService();
					preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
				}
			}
		});

		tgNOtification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (notificationChecker.areNotificationsEnabled()) {
					if (b) {
						scheduleNotifications();
						PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
					} else {
						cancelNotifications();
						PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
					}
				} else {
					Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
				}
			}
		});

		tvDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done reports with false, while the other buttons report true. It then closes the
				// dialog and broadcasts the unlock action.
				actionListener.onItemClick(v, false);
				views.dialog.dismiss();
				sendUnlockBroadcast();
			}
		});
		views.dialog.show();
	}

	private void startLockService() {
		Intent serviceIntent = new Intent(context, ServiceLockScreen.class);
		context.startService(serviceIntent);
	}

	private void stopLockService() {
		Intent serviceIntent = new Intent(context, ServiceLockScreen.class);
		context.stopService(serviceIntent);
	}

	private void sendUnlockBroadcast() {
		// Any receiver registered for this action string handles the unlock.
		Intent unLockIntet = new Intent("com.rennevia.widgets.weather.forecast.unlock");
		context.sendBroadcast(unLockIntet);
	}

	@Override
	public void destroyItem(ViewGroup parent, int position, Object o) {
		// Removes only the given page, but every call unregisters this adapter from all three
		// holders.
		ViewPager viewPager = (ViewPager) parent;
		View view = (View) o;
		viewPager.removeView(view);
		WeatherAdHolder.currentWeather.unregister(this);
		WeatherAdHolder.dailyWeather.unregister(this);
		WeatherAdHolder.hourlyWeather.unregister(this);
	}

	@Override
	public int getCount() {
		// Fixed at two pages: banner and details.
		return 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}

	@Override
	public void onStarted() {
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onStopped() {
	}

	private void scheduleNotifications() {
		Random random = new Random();
		// nextInt(59) yields 0..58 and nextInt(5) yields 0..4. One pair is drawn and shared
		// by all three alarms.
		int second = random.nextInt(59);
		int minute = random.nextInt(5);

		// With minute 3 and second 20 the alarms fire at 06:03:20, 12:03:20 and 18:03:20 each day.
		// The ids 111 to 113 are request codes that cancelNotifications must reuse.
		scheduleAlarm(111, 6, minute, second);
		scheduleAlarm(112, 12, minute, second);
		scheduleAlarm(113, 18, minute, second);
	}

	private void scheduleAlarm(int id, int hourOfDay, int minute, int second) {
		// The extra carries the slot's hour to AlarmService.
		Intent intent = new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", hourOfDay);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so a
		// reschedule puts the new intent in its place.
		PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The calendar starts at now and only hour, minute and second are set, so the milliseconds
		// keep their current value.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		// A time already passed today starts tomorrow, since AlarmManager would fire it at once.
		if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// RTC_WAKEUP wakes the device at the wall-clock time, and INTERVAL_DAY repeats the alarm
		// every day after.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	private void cancelNotifications() {
		// No hour extra is needed here: PendingIntent matching ignores extras, so the same class
		// and request code find each scheduled intent.
		Intent intent = new Intent(context, AlarmService.class);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		alarmManager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		alarmManager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
	}

	@Override
	public void updateTime() {
		// Uses the device clock, not utcOffsetMillis. In 12-hour mode 14:05 shows "02:05" with
		// "PM" in the marker view; in 24-hour mode the marker view is cleared.
		if (hourView != null && typeTimeView != null) {
			try {
				if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
					hourView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
					typeTimeView.setText("");
				} else {
					String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
					String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
					hourView.setText(time);
					typeTimeView.setText(amPm);
				}
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		}
	}

	/**
	 * Holder for one page's views. Each page fills only its own fields and leaves the rest null;
	 * dialog is created lazily by showLockMenu.
	 */
	private class LockScreenViews {
		TextView temperatureView;
		TextView summaryDetailsView;
		TextView maxTempDetailsView;
		TextView minTempDetailsView;
		TextView windDirectionDetailsView;
		TextView windSpeedDetailsView;
		ImageView precipIconView;
		RecyclerView dayList;
		TextView temperatureUnitView;
		RecyclerView hourList;

		TextView hourView;
		TextView typeTimeView;
		TextView dayView;
		TextView currentTempView;
		TextView maxTempView;
		TextView minTempView;
		TextView windSpeedHomeView;
		TextView summaryHomeView;
		ImageView weatherThumbView;
		RecyclerView hourHomeList;

		ImageView shareButton;
		ImageView rateButton;

		LinearLayout leftLayout;
		LinearLayout topAdLayout;
		LinearLayout bottomAdLayout;

		UnlockBar unlockBar;
		ImageView settingsButton;
		ImageView cameraButton;
		TextView addressView;
		TextView nameView;

		TextView humidityView;
		TextView precipitationView;
		TextView windChillView;
		TextView sunriseView;
		TextView dewPointView;
		TextView cloudCoverView;
		TextView pressureView;
		TextView sunsetView;
		ImageView weatherIconView;
		private Dialog dialog;
		TextView temperatureTypeView;
	}

	/**
	 * Declares no methods; the constructor stores the instance in callback.
	 */
	public interface LockScreenCallback {

	}
}

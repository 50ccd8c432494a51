/*
 * Picks the first saved address with coordinates and keys its cache by "lat,lng". It posts
 * whatever weather is cached under that key, then asks WeatherDataLoader for fresh data, passing
 * the cache's timestamp. The answer arrives through this WeatherListener: onSuccess stamps, stores
 * and reposts the weather. Both callbacks clear the loading flag and stop the service. While a
 * fetch is running, further start commands return at once, so only one request is ever in flight.
 */
package com.rennevia.widgets.weather.forecast.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.rennevia.widgets.weather.forecast.MainActivity;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.Currently;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

/**
 * The ongoing notification (id 1122) with the temperature and summary of the first place that has
 * coordinates (the current location first). Started every 30 minutes by an alarm; posts the cached
 * weather, fetches it again when older than 15 minutes, then stops itself.
 */
public class NotificationService extends Service implements WeatherListener {

    /**
     * The address chosen by the last start; onSuccess reads its formatted text, so it must be set
     * before the loader answers.
     */
    private Address address;
    /**
     * Cache key from the doubles' default text, e.g. 48.85 and 2.35 give "48.85,2.35"; reading and
     * saving must build it the same way.
     */
    private String addressId;
    /**
     * True from the request until either listener callback; start commands that arrive meanwhile
     * are dropped without a second fetch.
     */
    private boolean loading = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (loading) {
            return START_NOT_STICKY;
        }
        address = null;
        for (Address a : ApplicationModules.getAddressList(this)) {
            if (a.getGeometry() != null && a.getGeometry().getLocation() != null) {
                address = a;
                break;
            }
        }
        // With no place that has coordinates there is nothing to show or fetch, so the service
        // ends at once.
        if (address == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();
        addressId = latitude + "," + longitude;
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(this, addressId);
        // Posts the cached weather first, so the notification appears even when the fetch fails or
        // is skipped; a null cache posts nothing.
        showNotification(weather);
        loading = true;
        // Answers onError (-101) without a request while the cache is younger than 15 minutes.
        new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, this)
                .getWeatherData(latitude, longitude, weather == null ? 0 : weather.getUpdatedTime());
        // Not sticky: a killed service is not restarted by the system and waits for the next
        // alarm.
        return START_NOT_STICKY;
    }

    private void showNotification(WeatherEntity weather) {
        // Without cached current conditions nothing is posted, and an earlier notification stays
        // as it was.
        if (weather == null || weather.getCurrently() == null) {
            return;
        }
        Currently currently = weather.getCurrently();
        String summary = " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
        // The raw temperature is shown as °F when the preference is on, so it is treated as
        // Fahrenheit and converted for the default Celsius text; e.g. a converted 20.6 rounds to
        // "21°C".
        String temp = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C" + summary;
        // The preference is stored as text: only "true" (in any case) switches to Fahrenheit, and
        // a missing value (null) keeps Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
            temp = Math.round(currently.getTemperature()) + "°F" + summary;
        }
        // The place's address text becomes the title; when it is null the app name is used
        // instead.
        String title = address.getFormatted_address() == null ? getString(R.string.app_name) : address.getFormatted_address();
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP removes any
        // screens stacked above an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // AlarmService's channel: it deletes every other channel of the app.
            String channelId = "com.rennevia.widgets.weather.forecast_Notification_weather_1.61.195";
            // Creating a channel that already exists does not add a second one, so this can run on
            // every post.
            manager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        // Request code 1122: AlarmService's FLAG_CANCEL_CURRENT on code 0 would cancel this one.
        manager.notify(1122, builder.setContentIntent(PendingIntent.getActivity(this, 1122, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(title).setContentText(temp)
                .setOngoing(true)
                .setSmallIcon(WeatherUtils.getWeatherIconResource(currently.getIcon())).build());
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String updateTime) {
        // If parsing gives null, the notification posted from the cache stays, and the service
        // still ends below.
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(response);
        if (weather != null) {
            // Stamped with the device clock on arrival; the next start passes this to the loader
            // as the cache's age.
            weather.setUpdatedTime(System.currentTimeMillis());
            weather.setAddressFormatted(address.getFormatted_address());
            // Stored under the same key onStartCommand read from, so the next run finds it.
            ApplicationModules.getInstants().saveWeatherData(this, addressId, weather);
            showNotification(weather);
        }
        loading = false;
        stopSelf();
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Every failure, including a skipped request, keeps the notification posted from the
        // cache; only the flag is reset before the service stops.
        loading = false;
        stopSelf();
    }
}

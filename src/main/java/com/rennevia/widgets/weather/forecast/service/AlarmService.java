/*
 * Posts a weather notification for the user's chosen place when an intent carries the hour it is
 * meant for. onHandleIntent checks the hour, then updateWeather picks the place and shows cached
 * weather at once. If that cache is 15 minutes old or more and the network is up, updateWeather
 * asks WeatherDataLoader for fresh data. The loader's onSuccess hands the response to
 * WeatherFetchTask, which parses and caches it and then reposts the notification. The fields
 * address, addressName and weather carry state between these steps, so updateWeather must run
 * before the task and showNotification read them.
 */
package com.rennevia.widgets.weather.forecast.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rennevia.widgets.weather.forecast.MainActivity;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.Currently;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherListener {

    /**
     * Place chosen by updateWeather, which sets it to null at the start of each update;
     * WeatherFetchTask reads it later to label and key the cached weather.
     */
    private Address address = new Address();
    /**
     * Formatted address of the chosen place, used both as the notification title and as the
     * channel name.
     */
    private String addressName;
    /**
     * Weather shown in the notification: first the cached entry from updateWeather, then the
     * freshly parsed one written by WeatherFetchTask. showNotification posts nothing while it is
     * null.
     */
    private WeatherEntity weather;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Only the newest parse task is kept; onSuccess cancels an earlier one before starting
     * another.
     */
    private WeatherFetchTask weatherTask;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only intents carrying an HOUR_OF_DAY extra do anything; all others are ignored.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // The current hour and minute come from two separate formatted reads of the clock, the
            // hour in 24-hour form.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // Runs only in the first minutes of the target hour. With HOUR_OF_DAY 7, a delivery at
            // 07:03 or 07:05 updates, while one at 07:06 or 08:02 does nothing.
            if (hour == currentHour && currentMinutes <= 5)
                updateWeather();
        }
    }

    private void showNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Without weather data, no notification is built or posted.
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // The stored temperature goes through fahrenheitToCelsius, and the rounded result is
            // shown with °C followed by the translated summary in brackets.
            String temp = (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C") + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            // The unit setting is stored as a string, so only a value Boolean.parseBoolean reads
            // as true (case-insensitive "true") switches the text to the unconverted temperature
            // with °F.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                temp = Math.round(currently.getTemperature()) + "°F" + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }

            int iconResource = WeatherUtils.getWeatherIconResource(currently.getIcon());

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = null;

            // Android 8.0 (API 26) and later need a channel for every notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "com.rennevia.widgets.weather.forecast_Notification_weather_1.61.195";
                String channelName = addressName;

                try {
                    // Deletes every channel of this app except the fixed one, so only that channel
                    // remains; a failure here is only logged and the post still goes ahead.
                    List<NotificationChannel> channels = manager.getNotificationChannels();
                    for (NotificationChannel channel : channels) {
                        if (!channelId.equals(channel.getId())) {
                            manager.deleteNotificationChannel(channel.getId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Low importance, and named after the current address. Creating a channel with an
                // id that already exists reuses that channel rather than adding a second one.
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                builder = new Notification.Builder(this, channelId);
                manager.createNotificationChannel(mChannel);
            } else {
                // Releases before API 26 build the notification without a channel.
                builder = new Notification.Builder(this);
            }
            // The fixed id 1100 makes each post replace the last one, and updateWeather cancels
            // the same id. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
            manager.notify(1100, builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressName).setContentText(temp)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconResource).build());
        }
    }

    private void updateWeather() {
        // The chosen place is the saved current-location address or, when that option is off, the
        // first entry of the saved address list.
        boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared first, so a place from an earlier run is never reused when neither source has
        // one.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> listAddress = Preference.getAddressList(this);
            if (listAddress != null && listAddress.size() != 0) {
                address = listAddress.get(0);
            }
        }
        // With no place, any posted weather notification (id 1100) is withdrawn.
        if (address == null) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            manager.cancel(1100);
        }
        // A place without geometry or location is skipped, and any existing notification is left
        // as it is.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // The "lat,lng" string is the cache key; for example, 10.5 and -3.25 give
            // "10.5,-3.25". WeatherFetchTask saves under the same form, so a fresh fetch is found
            // here on the next run.
            String strLocation = latitude + "," + longitude;
            WeatherEntity wd = weather = ApplicationModules.getInstants().getWeatherData(this, strLocation);
            // Cached data, if any, is shown at once, even when it is about to be refreshed.
            showNotification();
            // The cache counts as fresh for 15 * 60 * 1000 = 900000 ms. Data saved 10 minutes ago
            // stops here, while data from 20 minutes ago goes on to a network fetch.
            if (wd != null && System.currentTimeMillis() - wd.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\n" + "Use data in DB - Data updated: " + UtilsLib.getDateTime(wd.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }
            // With no network, the notification keeps the cached data.
            if (WeatherUtils.isNetworkAvailable(this)) {
                WeatherDataLoader loader = new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this);
                // The response comes back in onSuccess tagged RequestType.NOTIFI_WEATHER.
                loader.getWeatherData(latitude, longitude, 0);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String key) {
        // Only notification weather requests are handled; other request types are ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            // Parsing and saving run on the task's background thread, and the notification is
            // reposted from onPostExecute.
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String response) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * AlarmService.this.address is the selected location.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        String response;
        Context context;
        WeatherEntity weather = null;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;

        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchAndCache(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onWeatherSaved(success);
        }


        protected Boolean fetchAndCache(String... params) {
            // The parsed entity is also stored on the service so showNotification sees it. If
            // parsing yields null, the service's weather becomes null too and nothing is posted.
            weather = AlarmService.this.weather = WeatherUtils.parseWeatherEntity(response);

            if (weather != null) {
                // updateWeather measures its 15-minute freshness window from the save time stamped
                // here.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (AlarmService.this.address != null) {
                    weather.setAddressFormatted(AlarmService.this.address.getFormatted_address());
                    // Saved under the same "lat,lng" key that updateWeather reads. A missing
                    // geometry or location throws here and is only logged, leaving the data
                    // unsaved.
                    try {
                        double latitude = AlarmService.this.address.getGeometry().getLocation().getLat();
                        double longitude = AlarmService.this.address.getGeometry().getLocation().getLng();
                        String latstr = latitude + "," + longitude;
                        ApplicationModules.getInstants().saveWeatherData(context, latstr, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns true whatever happened; nothing depends on the result.
            return true;
        }


        protected void onWeatherSaved(Boolean result) {
            // Reposts using whatever weather the service now holds.
            showNotification();
        }
    }
}

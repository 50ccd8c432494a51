/*
 * Refreshes weather for widget addresses as queued background work. onHandleWork resolves an
 * Address from the intent extras and passes it to refreshAddress. For a current-location address
 * without geometry, refreshAddress starts location detection; for any other address it starts an
 * AddressWeatherTask, which reads cached weather and asks WeatherDataLoader to fetch when the
 * cache is missing or 30 minutes old. The loader is built with this service as its
 * WeatherListener: onSuccess parses and saves the response, and onError falls back to stored data.
 * A Handler message refreshes the widgets every 30 minutes while the service lives.
 */
package com.rennevia.widgets.weather.forecast.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.utils.PermissionHelper;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.LocationNetwork;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.location.Geometry;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.LocationDetector;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.widgets.WidgetStateHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetService extends JobIntentService implements Handler.Callback, WeatherListener {

    /**
     * Used only for current-location addresses that have no geometry yet.
     */
    private LocationDetector locationDetector;

    /**
     * Set only when the intent carries an id instead of a serialized Address, and it keeps the
     * last such id.
     */
    String addressId;

    /**
     * Set to this service in onCreate; the inner tasks reach it as WidgetService.this.context.
     */
    private Context context;

    /**
     * Built with this service as listener, so its outcomes return through onSuccess and onError.
     */
    private WeatherDataLoader weatherDataLoader;

    /**
     * Marks the periodic refresh message. scheduleTimeout removes any queued message with this
     * code first, so at most one waits at a time.
     */
    private final int timeoutWhat = 22;
    private Handler handler;


    public WidgetService() {
    }

    public static void enqueue(Context context, Intent intent) {
        try {
            // Work is queued under job id 103400. If enqueueWork throws, the error is only printed
            // and the caller is not told that the work was dropped.
            enqueueWork(context, WidgetService.class, 103400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationDetector = new LocationDetector(this);
        weatherDataLoader = new WeatherDataLoader(this);
        // 1800000 ms is 30 minutes, so the first periodic widget refresh comes that long after
        // creation.
        scheduleTimeout(1800000L);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {

        // Intents without extras do nothing.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        try {

            Bundle bundle = intent.getExtras();

            // Only WIDGET_REFRESH intents are handled. A serialized ADDRESS_ENTITY is used first;
            // otherwise ADDRESS_ENTITY_ID is looked up through WeatherUtils.getAddress, and if
            // that also gives null the work ends silently.
            if (bundle.containsKey("WIDGET_REFRESH")) {
                Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    addressId = bundle.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddress(context, addressId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshAddress(address);
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to reschedule the interrupted work, and the pending
        // periodic refresh is dropped.
        cancelTimeout();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Removing the queued message stops the handler from calling back into a destroyed
            // service.
            cancelTimeout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Nothing happens without a network connection or with a null address. Screen state is read
     * with isInteractive on Lollipop and later and with isScreenOn before that, and an exception
     * there leaves the screen counted as on.
     */
    public void refreshAddress(Address address) {

        if (!UtilsLib.isNetworkConnect(context) || address == null)
            return;
        DebugLog.logd("address_id: " + address.getFormatted_address());

        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                isScreenOn = pm.isInteractive();
            else isScreenOn = pm.isScreenOn();

        } catch (Exception ignored) {
        }

        // No refresh while the screen is off
        if (!isScreenOn)
            return;

        // A current-location address with no geometry has no coordinates to look up, so detection
        // starts instead, and LocationService is queued as well when location permission is held.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationDetector.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                Intent intent = new Intent(context, LocationService.class);
                LocationService.enqueueLocationWork(context, intent);
            }
        } else {
            // Every other address must carry a geometry with a location, or these calls throw into
            // onHandleWork's catch. For example, lat 10.5 and lng 106.7 give the key "10.5,106.7".
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            String key = lat + "," + lng;

            // Only one lookup per address runs at a time. A cancelled AsyncTask never reaches
            // onPostExecute, so the address's older result is dropped; other addresses go on.
            if (addressWeatherTask != null && key.equals(addressWeatherTask.key)) addressWeatherTask.cancel(true);
            addressWeatherTask = new AddressWeatherTask(this, key, lat, lng);
            addressWeatherTask.execute("");
        }

    }

    /**
     * Holds only the most recently started lookup, and its key is the only thing compared on the
     * next call.
     */
    AddressWeatherTask addressWeatherTask = null;

    /**
     * A previous parse task for the same address is cancelled first. Widgets are refreshed right
     * after execute, before the background save finishes, so this refresh may still show old data.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String addressId) {
        if (requestTask != null && TextUtils.equals(requestTask.addressId, addressId)) {
            requestTask.cancel(true);
            requestTask = null;
        }

        // The parse task either saves weather for addressId or, for an IP location, builds and
        // refreshes a current address.
        requestTask = new RequestTask(requestType, this, response, addressId);
        requestTask.execute("");

        WeatherUtils.refreshWidgets(context);
    }

    /**
     * The most recently started parse task, matched by addressId in onSuccess.
     */
    private RequestTask requestTask;

    /**
     * Handles one successful response off the main thread. Its Boolean result is always true, and
     * deliverResult ignores it.
     */
    private class RequestTask extends AsyncTask<String, Void, Boolean> {

        private String response, addressId;
        private RequestType requestType;
        private Context context;
        private WeatherEntity weatherEntity = null;


        RequestTask(RequestType requestType, Context context, String response, String addressId) {
            this.requestType = requestType;
            this.response = response;
            this.addressId = addressId;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return performRequest(params);
        }

        protected Boolean performRequest(String... params) {
            // Parsed weather is stamped with the current time, which AddressWeatherTask later
            // compares against 30 minutes. A null addressId skips the save but still clears the
            // refreshing mark and the pending entry for null. A parse that yields null changes
            // nothing.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weatherEntity = WeatherUtils.parseWeatherEntity(response);
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());

                    if (addressId != null) {
                        ApplicationModules.getInstants().saveWeatherData
                                (WidgetService.this.context, addressId, weatherEntity);
                    }
                    WidgetStateHelper.clearRefreshing(addressId);
                    if (WidgetStateHelper.pendingAddressIds.contains(addressId))
                        WidgetStateHelper.pendingAddressIds.remove(addressId);
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // parseLocation returns null for bad JSON. getCity then throws into the catch,
                // which leaves this address with the fallback name and no geometry.
                LocationNetwork locationNetwork = parseLocation(response);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(locationNetwork.getCity()
                            + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new com.rennevia.widgets.weather.forecast.models.location.Location(locationNetwork.getLatitude(),
                            locationNetwork.getLongitude())));

                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                // With geometry set, this starts a weather lookup for the IP coordinates. After
                // the catch path the geometry is null and isCurrentAddress is true, so
                // refreshAddress goes to location detection instead.
                refreshAddress(address);
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {

            deliverResult(result);
        }


        protected void deliverResult(Boolean result) {
        }

    }

    /**
     * Parses the text into a JsonObject and then maps it to LocationNetwork; any parse error is
     * printed and gives null.
     */
    private LocationNetwork parseLocation(String response) {
        try {
            Gson gson = new Gson();

            JsonObject json = gson.fromJson(response, JsonObject.class);

            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType requestType, int responseCode, String addressId) {
        // Only failed weather requests get a fallback; errors for other request types are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {

            // Only a fallback for the same address is replaced; other addresses' go on.
            if (weatherFetchTask != null && TextUtils.equals(weatherFetchTask.addressId, addressId)) weatherFetchTask.cancel(true);
            weatherFetchTask = new WeatherFetchTask(this, addressId);
            weatherFetchTask.execute("");

        }
    }

    /**
     * Replaces any queued timeout with one due after delay ms. The Handler is created on first use
     * with this service as its callback.
     */
    public void scheduleTimeout(long delay) {
        if (handler == null) {
            handler = new Handler(this);
        }

        handler.removeMessages(timeoutWhat);
        Message m = new Message();
        m.what = timeoutWhat;
        handler.sendMessageDelayed(m, delay);
    }

    public void cancelTimeout() {
        if (handler != null) {
            handler.removeMessages(timeoutWhat);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each timeout refreshes the widgets and queues the next one 30 minutes later, so the
        // cycle runs until cancelTimeout removes it.
        if (msg.what == timeoutWhat) {
            WeatherUtils.refreshWidgets(context);
            if (context != null) scheduleTimeout(1800000L);
        }
        return false;
    }


    /**
     * Fallback after a failed weather request: loads the stored entity for the failed address id
     * off the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String addressId = null;

        public WeatherFetchTask(Context context, String addressId) {
            this.context = context;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String[] params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            deliverResult(weatherEntity);
        }



        protected WeatherEntity fetchWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, addressId);
        }

        protected void deliverResult(WeatherEntity weatherEntity) {
            // A missing stored entity puts the id into pendingAddressIds. Either way the
            // refreshing mark is cleared and the widgets are redrawn.
            if (weatherEntity == null) {
                WidgetStateHelper.pendingAddressIds.add(addressId);
            }
            WidgetStateHelper.clearRefreshing(addressId);
            WeatherUtils.refreshWidgets(WidgetService.this.context);
        }
    }

    private WeatherFetchTask weatherFetchTask = null;

    /**
     * Looks up cached weather by its "lat,lng" key and decides on the main thread whether a
     * network fetch is needed.
     */
    private class AddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String key = null;
        private double lat, lng;

        public AddressWeatherTask(Context context, String key, double lat, double lng) {
            this.context = context;
            this.key = key;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String[] params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            deliverResult(weatherEntity);
        }



        protected WeatherEntity fetchWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, key);
        }

        protected void deliverResult(WeatherEntity weatherEntity) {
            // If either coordinate is exactly zero, the task stops here with no fetch and no
            // widget refresh.
            if (lat == 0.0 || lng == 0.000) return;
            // Cached weather younger than 30 minutes is reused, otherwise it is reloaded
            if (weatherEntity == null || System.currentTimeMillis()
                    - weatherEntity.getUpdatedTime() >= 1800000L) {

                // For example, an entity updated 31 minutes ago is 1860000 ms old, which is at
                // least 1800000, so it is fetched again. The result comes back through onSuccess
                // or onError.
                weatherDataLoader.setUpdateTime(lat + "," + lng);
                weatherDataLoader.getWeatherDataThirtyMinCache(lat, lng, 0L);
            } else {
                // The mark is cleared under WeatherUtils.getAddressId, which equals the cache key
                // string.
                WidgetStateHelper.clearRefreshing(WeatherUtils.getAddressId(lat, lng));

                // The redraw waits one second; the Handler is created in onPostExecute and so
                // posts to the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.refreshWidgets(WidgetService.this.context);
                    }
                }, 1000L);
            }
        }
    }

}

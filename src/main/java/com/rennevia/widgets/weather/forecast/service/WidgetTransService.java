/*
 * Same refresh flow as WidgetService, queued under its own job id. onHandleWork turns the intent
 * extras into an Address for refreshAddress. That either starts location detection for a
 * current-location address without geometry, or runs a TransAddressWeatherTask, which reads cached
 * weather and fetches through WeatherDataLoader when the cache is missing or 30 minutes old. The
 * loader's outcomes come back through onSuccess, which parses and stores the response, and
 * onError, which falls back to stored data. A repeating Handler message redraws the widgets every
 * 30 minutes.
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

public class WidgetTransService extends JobIntentService implements Handler.Callback, WeatherListener {

    /**
     * Assigned this service in onCreate; the inner tasks use it through
     * WidgetTransService.this.context.
     */
    private Context context;

    /**
     * Only needed when a current-location address has no coordinates yet.
     */
    private LocationDetector locationDetector;

    /**
     * Receives this service as listener, so fetch outcomes arrive in onSuccess and onError.
     */
    private WeatherDataLoader weatherDataLoader;

    /**
     * Code of the periodic refresh message. scheduleTimeout clears any queued copy first, so only
     * one is ever pending.
     */
    private final int timeoutWhat = 22;
    private Handler handler;

    public WidgetTransService() {

    }

    public static void enqueue(Context context, Intent intent) {
        try {
            // Job id 103230 keeps this work apart from WidgetService's queue. An enqueue failure
            // is only printed.
            enqueueWork(context, WidgetTransService.class, 103230, intent);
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
        // The first periodic redraw is due 1800000 ms, which is 30 minutes, after creation.
        scheduleTimeout(1800000L);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {

        // Intents with no extras are ignored.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        try {

            Bundle bundle = intent.getExtras();

            // Handled only for WIDGET_REFRESH. The id fallback is used only when no serialized
            // Address is attached, and an unknown id ends the work quietly.
            if (bundle.containsKey("WIDGET_REFRESH")) {
                Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    String addressId = bundle.getString("ADDRESS_ENTITY_ID");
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
        // Returning true asks JobIntentService to run the stopped work again later; the periodic
        // message is removed.
        cancelTimeout();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Without this, the handler could still deliver a timeout to a destroyed service.
            cancelTimeout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * No connection or a null address ends the refresh at once. If reading the screen state
     * throws, the screen is taken as on.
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

        // Without geometry a current-location address cannot be looked up by coordinates, so
        // detection runs, and LocationService is queued as well when location permission is
        // granted.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationDetector.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                Intent intent = new Intent(context, LocationService.class);
                LocationService.enqueueLocationWork(context, intent);
            }
        } else {
            // Any other address needs a geometry with a location here, or the exception is caught
            // in onHandleWork. For example, lat 48.1 and lng 11.6 give the key "48.1,11.6".
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            String key = lat + "," + lng;

            // A newer lookup cancels the same address's older one, and a cancelled task skips
            // onPostExecute. Other addresses' lookups go on.
            if (addressWeatherTask != null && key.equals(addressWeatherTask.key)) addressWeatherTask.cancel(true);
            addressWeatherTask = new TransAddressWeatherTask(this, key, lat, lng);
            addressWeatherTask.execute("");
        }

    }

    /**
     * Only the latest lookup is kept, and the next call compares just its key.
     */
    TransAddressWeatherTask addressWeatherTask = null;

    @Override
    public void onSuccess(RequestType requestType, String response, String addressId) {
        // Only a parse task for the same address is replaced; other addresses' go on.
        if (requestTask != null && TextUtils.equals(requestTask.addressId, addressId)) {
            requestTask.cancel(true);
            requestTask = null;
        }

        requestTask = new TransRequestTask(requestType, this, response, addressId);
        requestTask.execute("");

        // The widgets are redrawn right after the parse task starts, before its save finishes, so
        // this redraw may still show the previous weather.
        WeatherUtils.refreshWidgets(context);
    }

    /**
     * Latest parse task, compared by addressId when the next success arrives.
     */
    private TransRequestTask requestTask;

    /**
     * Processes one successful response in the background. It always returns true, and
     * deliverResult does nothing with it.
     */
    private class TransRequestTask extends AsyncTask<String, Void, Boolean> {

        private String response, addressId;
        private RequestType requestType;
        private Context context;
        private WeatherEntity weatherEntity = null;


        TransRequestTask(RequestType requestType, Context context, String response, String addressId) {
            this.response = response;
            this.addressId = addressId;
            this.context = context;
            this.requestType = requestType;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return performRequest(params);
        }

        protected Boolean performRequest(String... params) {
            // The save stamp is the current time, which later decides the 30-minute reuse. The
            // refreshing mark and pending entry are cleared even when addressId is null. Nothing
            // changes if parsing yields null.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weatherEntity = WeatherUtils.parseWeatherEntity(response);
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());

                    if (addressId != null)

                        ApplicationModules.getInstants().saveWeatherData
                                (WidgetTransService.this.context, addressId, weatherEntity);

                    WidgetStateHelper.clearRefreshing(addressId);
                    if (WidgetStateHelper.pendingAddressIds.contains(addressId))
                        WidgetStateHelper.pendingAddressIds.remove(addressId);
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A null LocationNetwork from bad JSON makes getCity throw. The catch then sets
                // the fallback name and leaves the geometry unset.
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
                // A successful parse leads to a weather lookup for the IP coordinates. After the
                // fallback, the missing geometry sends refreshAddress back to location detection.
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
     * Goes through an intermediate JsonObject before mapping to LocationNetwork, and returns null
     * after printing any error.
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
        // Only weather request failures start a fallback; other request types are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {

            // Only a fallback for the same address is replaced; other addresses' go on.
            if (weatherFetchTask != null && TextUtils.equals(weatherFetchTask.addressId, addressId)) weatherFetchTask.cancel(true);
            weatherFetchTask = new TransWeatherFetchTask(this, addressId);
            weatherFetchTask.execute("");

        }
    }

    /**
     * Any queued timeout is replaced by one due in delay ms. The Handler is created lazily, with
     * this service handling its messages.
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
        // Each timeout redraws the widgets and schedules the next one 30 minutes on, until
        // cancelTimeout stops the chain.
        if (msg.what == timeoutWhat) {
            WeatherUtils.refreshWidgets(context);
            if (context != null) scheduleTimeout(1800000L);
        }
        return false;
    }


    /**
     * Loads the stored weather for an address whose fetch failed.
     */
    private class TransWeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String addressId = null;

        public TransWeatherFetchTask(Context context, String addressId) {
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
            // When nothing is stored, the id is queued in pendingAddressIds. The refreshing mark
            // is cleared and the widgets redraw in both cases.
            if (weatherEntity == null) {
                WidgetStateHelper.pendingAddressIds.add(addressId);
            }
            WidgetStateHelper.clearRefreshing(addressId);
            WeatherUtils.refreshWidgets(WidgetTransService.this.context);
        }
    }

    private TransWeatherFetchTask weatherFetchTask = null;

    /**
     * Reads the cached entity for the "lat,lng" key off the main thread, then on the main thread
     * chooses between reuse and a new fetch.
     */
    private class TransAddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        WeatherEntity weatherEntity;
        private Context context;
        private String key = null;
        double lat, lng;

        public TransAddressWeatherTask(Context context, String key, double lat, double lng) {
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
            // The result is also kept in the weatherEntity field, but deliverResult uses the value
            // passed to it.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, key);
            return weatherEntity;
        }

        protected void deliverResult(WeatherEntity weatherEntity) {
            // A latitude or longitude of exactly zero ends the task without a fetch or a redraw.
            if (lat == 0.0 || lng == 0.000) return;
            // Cached weather younger than 30 minutes is reused, otherwise it is reloaded
            if (weatherEntity == null || System.currentTimeMillis()
                    - weatherEntity.getUpdatedTime() >= 1800000L) {

                // For example, an entity 45 minutes old is 2700000 ms old, at least 1800000, so
                // the loader fetches again and reports through onSuccess or onError.
                weatherDataLoader.setUpdateTime(lat + "," + lng);
                weatherDataLoader.getWeatherDataThirtyMinCache(lat, lng, 0L);
            } else {
                // Cleared under WeatherUtils.getAddressId, which equals the cache key string.
                WidgetStateHelper.clearRefreshing(WeatherUtils.getAddressId(lat, lng));

                // Runs one second later on the main thread, where onPostExecute created this
                // Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.refreshWidgets(WidgetTransService.this.context);
                    }
                }, 1000L);
            }
        }
    }

}

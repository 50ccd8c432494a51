/*
 * Runs one current-location lookup per enqueued job and stores the result as the saved
 * current-place address. A job connects a Google Play services client, which on connection asks
 * for a single high-accuracy fix, and that fix goes to FetchAddressIntentService. The reply comes
 * through LocationResultReceiver and AddressResultTask and is either saved or, when empty or
 * failed, replaced by a web geocode request whose JSON AddressDetailsTask parses and saves. A
 * saved address refreshes widgets and may restart the notification alarm. The broadcast with the
 * location-service action marks the end of a lookup and releases the job thread, which otherwise
 * waits at most 60 seconds.
 */
package com.rennevia.widgets.weather.forecast.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rennevia.widgets.weather.forecast.utils.GeoPlaceStore;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.GeoPlace;
import com.rennevia.widgets.weather.forecast.models.address.AddressLocation;
import com.rennevia.widgets.weather.forecast.models.address.Components;
import com.rennevia.widgets.weather.forecast.models.address.CurrentLocation;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.location.Geometry;
import com.rennevia.widgets.weather.forecast.network.UrlBuilder;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.GeocodeRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends JobIntentService implements Response.ErrorListener, WeatherListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationSource.OnLocationChangedListener {

    private GoogleApiClient apiClient;
    /**
     * Created in onCreate on a Handler, so replies from FetchAddressIntentService are delivered on
     * the main thread.
     */
    private LocationResultReceiver resultReceiver;
    private Context context;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Most recent fix. Address requests send it, and the saved place takes its coordinates;
     * handleAddressResult does nothing while it is null.
     */
    protected Location lastLocation;
    /**
     * Set when an address is requested and cleared when AddressResultTask handles the reply; a
     * reconnect while it is set asks again.
     */
    protected boolean addressPending = false;
    /**
     * Reacts to location provider changes. When GPS is on, the client reconnects for a new fix;
     * otherwise the address is looked up again for the last fix, if there is one.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (isGpsEnabled()) {
                connectApi();
            } else {
                retryAddressLookup();
            }
        }
    };
    private AddressResultTask addressTask;
    private AddressDetailsTask detailsTask;
    /**
     * Counted down by the location-service broadcast and replaced at the start of each job; it is
     * volatile because callbacks on other threads read it.
     */
    private volatile CountDownLatch lookupDone = new CountDownLatch(1);

    /**
     * All work goes under one job id, since JobIntentService needs a single id per service class;
     * enqueue failures are only logged.
     */
    public static void enqueueLocationWork(Context context, Intent work) {
        try {
            enqueueWork(context, LocationService.class, 104654, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resultReceiver = new LocationResultReceiver(new Handler());
        buildApiClient();
        // Registered here and unregistered in onDestroy, so it lives as long as the service.
        registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Builds the client only when Play services report SUCCESS; otherwise apiClient stays null and
     * connectApi does nothing. An exception sends the completion broadcast so that a waiting job
     * is released.
     */
    protected synchronized void buildApiClient() {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception ignored) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }

    }


    private void connectApi() {
        // Disconnecting first makes connect start over, so onConnected runs again for each job,
        // and with it a new fix request.
        disconnectApi();
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null)
            apiClient.connect();
    }


    private void disconnectApi() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each job (re)connects; the fix and its address come in the connection and location
        // callbacks. This runs off the main thread and waits for them (at most a minute), since
        // the service stops, and onDestroy drops the location request, once the work returns.
        lookupDone = new CountDownLatch(1);
        connectApi();
        try {
            // The result of the wait is ignored, so a timeout ends the job the same way a finished
            // lookup does.
            lookupDone.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Every lookup, answered or not, ends with the location broadcast, which also ends the wait.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        // Counting down a latch already at zero has no effect, so several broadcasts in one lookup
        // change nothing.
        if ("com.droidteam.weather.location.service".equals(intent.getAction())) lookupDone.countDown();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(gpsReceiver);
        disconnectApi();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Callbacks that arrive before onCreate has set context are ignored.
        if (context == null) {
            return;
        }

        try {
            // Both fine and coarse permissions are required; without them, no fix is requested.
            if (hasLocationPermission(context)) {
                // Permission granted, proceed with location-related tasks
                LocationRequest locRequest = LocationRequest.create();
                locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // One update only: once the first fix arrives (preferred every 10 s, accepted as
                // often as every 1 s), the request ends by itself.
                locRequest.setInterval(10000);
                locRequest.setFastestInterval(1000);
                locRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // An address requested before a reconnect is requested again with the last fix.
            if (addressPending) {
                requestAddressUpdate();
            }
        } catch (Exception ignored) {
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocationGranted = ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION
        );
        int coarseLocationGranted = ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_COARSE_LOCATION
        );

        // True only when both permissions are granted; if either is missing, the result is false.
        return fineLocationGranted == PackageManager.PERMISSION_GRANTED &&
                coarseLocationGranted == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once after a suspension.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectApi();
        // A failed connection ends the lookup with the completion broadcast.
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            // Each fix replaces lastLocation before the address request reads it.
            requestAddressUpdate();
        }
    }


    private void retryAddressLookup() {
        // With no fix yet, there is nothing to look up.
        if (lastLocation != null) {
            requestAddressUpdate();
        }
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Any failure, including a missing location service, counts as GPS being off.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private void requestAddressFromLatLng(double latitude, double longitude) {
        try {
            // While offline, no request is sent.
            if (WeatherUtils.isNetworkAvailable(this)) {
                GeocodeRequest request = new GeocodeRequest();
                String url = UrlBuilder.buildGeocodeUrl(latitude, longitude);
                // onSuccess and onError act only on replies of type ADDRESS_DETAILS, the type
                // given here.
                request.send(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any Volley error ends the lookup with the completion broadcast.
        broadcastLocationChange();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String key) {

        if (requestType == RequestType.ADDRESS_DETAILS) {
            // An empty or null response is dropped.
            if (response != null && !response.isEmpty()) {

                if (detailsTask != null) {
                    detailsTask.cancel(true);
                    detailsTask = null;
                }

                // Only the newest details task is kept; an earlier one is asked to cancel first.
                detailsTask = new AddressDetailsTask(this, response);
                detailsTask.execute("");
            }

        }
    }



    /**
     * Handles a FetchAddressIntentService reply off the main thread. A non-empty address with code
     * 0 is saved as it is, and anything else falls through to the web geocode request.
     */
    private class AddressResultTask extends AsyncTask<String, Void, Boolean> {
        int resultCode;
        Bundle resultData;

        AddressResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return handleAddressResult(params);
        }


        protected void onTaskFinished(Boolean result) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTaskFinished(result);
        }


        protected Boolean handleAddressResult(String... params) {
            // The reply has arrived, so a reconnect no longer needs to ask again.
            addressPending = false;
            String address = resultData.getString("com.rennevia.widgets.weather.forecast.RESULT_DATA_KEY");
            if (lastLocation != null) {
                if (resultCode == 0) {
                    if (address == null || address.isEmpty()) {
                        // Code 0 with an empty name, such as the short form of a two-line address,
                        // goes to the web geocoder instead.
                        requestAddressFromLatLng(lastLocation.getLatitude(),
                                lastLocation.getLongitude());
                    } else {
                        Address savedAddress=new Address();
                        savedAddress.setFormatted_address(address);
                        // The saved place pairs the resolved name with the fix's coordinates, the
                        // form AlarmService reads back from KEY_OBJECT_ADDRESS.
                        savedAddress.setGeometry(new Geometry(new com.rennevia.widgets.weather.forecast.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(savedAddress, "KEY_OBJECT_ADDRESS", context);
                        // Marks the current-place weather as needing an update, then announces the
                        // new address and runs onAddressResolved.
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                        onAddressResolved();
                    }
                } else {
                    DebugLog.loge("ERROR: " + address);
                    requestAddressFromLatLng(lastLocation.getLatitude(),
                            lastLocation.getLongitude());
                }
            }

            return true;
        }
    }




    /**
     * Parses the web geocode JSON in the background and saves its first result as the current
     * place, plus a GeoPlace cache entry for FetchAddressIntentService's fallback.
     */
    private class AddressDetailsTask extends AsyncTask<String, Void, Boolean> {

        private String responseJson;
        private Context context;

        AddressDetailsTask(Context context, String responseJson) {

            this.responseJson = responseJson;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return resolveAddressDetails(params);
        }


        protected void onTaskFinished(Boolean result) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTaskFinished(result);
        }


        protected Boolean resolveAddressDetails(String... params) {
            CurrentLocation location = parseCurrentLocation(responseJson);
            // JSON that cannot be parsed, or a result list that is empty, ends the lookup with the
            // completion broadcast and returns false.
            if (location == null || location.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }
            try {
                String addressName = location.getResults().get(0).getFormatted_address();
                String addressShort = formatAddress(location.getResults().get(0));
                // With full addresses off, the short "region, country" form replaces the full one,
                // so both cached names below are then the short form.
                if (!WeatherUtils.isFullAddressEnabled(context))
                    addressName = addressShort;
                Address savedAddress = new Address();
                // Coordinates come from lastLocation, the fix this request was made for.
                Geometry geometry = new Geometry(new com.rennevia.widgets.weather.forecast.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                savedAddress.setFormatted_address(addressName);
                savedAddress.setGeometry(geometry);
                PreferenceHelper.saveObjectSPR(savedAddress, "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                onAddressResolved();

                WeatherUtils.refreshWidgets(context);


                // Uses the same four-decimal rounding as FetchAddressIntentService, so its cache
                // lookup finds this entry.
                DecimalFormat df=new DecimalFormat("#.####");
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(lastLocation.getLatitude());
                geoPlace.longitude = df.format(lastLocation.getLongitude());
                geoPlace.full_address_name = addressName;
                geoPlace.short_address_name = addressShort;
                GeoPlaceStore.saveGeoPlace(context, geoPlace);
            } catch (Exception ignored) {

            }

            // Returns true even when saving failed partway, since those exceptions are swallowed
            // above.
            return true;
        }


    }

    /**
     * Each reply from FetchAddressIntentService starts a fresh AddressResultTask and cancels any
     * earlier one.
     */
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new AddressResultTask(resultCode, resultData);
            addressTask.execute("");
        }
    }


    /**
     * Builds the short name from the first-level administrative area and the country, in component
     * order. For example, components for a city, region R and country N give "R, N"; a country
     * alone gives "N"; neither gives "". Null input gives "", and any exception returns the full
     * formatted address instead.
     */
    private String formatAddress(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    sb.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    // The separator is added only when something comes before the country.
                    sb.append(sb.length() > 0 ? ", " : "").append(components.get(i).long_name);
                }
            }
            return sb.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return addressLocation.getFormatted_address();
        }

    }


    @Override
    public void onError(RequestType requestType, int errorCode, String response) {
        // Other request types are ignored here.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationChange();
        }
    }

    private void broadcastLocationChange() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    private CurrentLocation parseCurrentLocation(String response) {
        try {
            Gson gson = new Gson();
            // Parsing goes through a JsonObject first; any malformed input makes the whole method
            // return null.
            JsonObject json = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(json, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }


    public void requestAddressUpdate() {
        // Marked pending before the service starts, so a reconnect in the meantime repeats the
        // request.
        addressPending = true;
        startFetchAddressService();
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startFetchAddressService() {
        // Failures to start the service are swallowed, and addressPending stays true.
        try {
            // Create an intent for passing to the intent service responsible for
            // fetching the address.
            Intent intent = new Intent(this, FetchAddressIntentService.class);

            // Pass the result receiver as an extra to the service.
            intent.putExtra("com.rennevia.widgets.weather.forecast.RECEIVER", resultReceiver);

            // Pass the location data as an extra to the service.
            intent.putExtra("com.rennevia.widgets.weather.forecast.LOCATION_DATA_EXTRA", lastLocation);

            // Start the service.
            context.startService(intent);
        } catch (Exception ignored) {
        }

    }


    public void onAddressResolved() {
        WeatherUtils.refreshWidgets(this);
        // The repeating notification alarm is rescheduled only when the ongoing-notification
        // setting is on.
        boolean isOnGoing = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);

        if (isOnGoing) {
            scheduleNotificationAlarm();
        }
    }

    private void scheduleNotificationAlarm() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(LocationService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Fires now and then every 30 minutes, waking the device. A new schedule replaces the
        // earlier alarm, and the service is also started at once.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }

}

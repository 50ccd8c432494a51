/*
 * Finds the device's location from its IP address in up to two steps. If no API key is stored,
 * fetchApiKey requests one through the relay, saves it and calls detectLocation again, which then
 * requests the IP lookup with that key. Each step arms a 10-second timeout on a Handler that
 * cancels its tagged request in the shared Volley queue and reports failure. The WeatherListener
 * gets the raw response on success or error code -101 on any failure, and the volatile flags track
 * which request is still pending.
 */
package com.rennevia.widgets.weather.forecast.network;

import android.content.Context;
import android.os.Handler;

import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {

    /**
     * Shared by both steps: each timeout fires 10 000 ms after its request is queued.
     */
    private static int timeoutMillis = 10 * 1000; //10s
    private WeatherListener listener;
    /**
     * Set when a key fetch starts and never cleared, so an empty stored key triggers at most one
     * fetch per detector; after that, detectLocation goes ahead with the empty key.
     */
    private boolean keyRequested = false;
    /**
     * Every callback reports this type, and the class never changes it.
     */
    private RequestType locationRequestType = RequestType.CURRENT_LOCATION_IP;
    /**
     * detecting backs isDetecting; the two Done flags let each timeout tell whether its request
     * answered first, and both start true so nothing counts as pending before a request.
     */
    private volatile boolean detecting = false;
    private volatile boolean keyRequestDone = true;
    private volatile boolean locationRequestDone = true;
    /**
     * Created in the constructor, so it binds to the constructing thread's Looper; the detector
     * must be built on a thread that has one, such as the main thread.
     */
    private Handler handler;

    public LocationDetector(WeatherListener listener) {
        this.listener = listener;
        this.handler = new Handler();
    }

    public boolean isDetecting() {
        return detecting;
    }

    /**
     * A null context returns at once, leaving detecting unchanged and calling no listener.
     */
    public void detectLocation(Context context) {
        if (context == null)
            return;
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        // An empty key sends control to fetchApiKey, whose callback calls back into this method
        // once a key is saved.
        if (apiKey.isEmpty() && !keyRequested) {
            //Request API KEY
            fetchApiKey(context);
            return;
        }
        DebugLog.logd("getAddressFromNetwork");
        // Marked pending before the request is queued so the timeout armed below sees it as
        // unanswered.
        locationRequestDone = false;
        detecting = true;
        new GeocodeRequest().request(UrlBuilder.buildIpFindUrl(apiKey),
                "GET_ADDRESS_FROM_NETWORK", true,
                new RequestCallback() {

                    @Override
                    public void onResult(boolean success, Object result) {
                        // Both timeouts are cleared because this answer ends the detection,
                        // whichever step armed them.
                        detecting = false;
                        locationRequestDone = true;
                        handler.removeCallbacks(locationTimeoutRunnable);
                        handler.removeCallbacks(keyTimeoutRunnable);
                        if (success) {
                            DebugLog.logd( "response: " + result);
                            // A response counts as a location only if it is non-empty and contains
                            // "country_code"; any other body is reported as failure with code
                            // -101.
                            if(result != null && !String.valueOf(result).isEmpty() && String.valueOf(result).contains("country_code")) {
                                listener.onSuccess(locationRequestType,
                                        String.valueOf(result),"");
                            } else if (listener != null)
                                listener.onError(locationRequestType,
                                        -101,
                                        "Detect current location failed.");

                        } else {
                            if (listener != null)
                                listener.onError(locationRequestType,
                                        -101,
                                        "Detect current location failed.");

                        }
                    }
                });
        // Any pending timeout is removed first so only the lookup timeout stays armed; when the
        // key callback re-enters here, its key timeout is already cleared and this posts a fresh
        // 10-second window.
        try {
            handler.removeCallbacks(locationTimeoutRunnable);
            handler.removeCallbacks(keyTimeoutRunnable);
            handler.postDelayed(locationTimeoutRunnable, timeoutMillis);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the key step; detecting stays true across both steps until a result or a timeout
     * clears it.
     */
    private void fetchApiKey(final Context context) {
        keyRequested = true;
        keyRequestDone = false;
        detecting = true;
        new GeocodeRequest().request(UrlBuilder.buildApiKeyUrl(),
                "REQUEST_TAG_GET_KEY", true,
                new RequestCallback() {

                    @Override
                    public void onResult(boolean success, Object result) {
                        keyRequestDone = true;
                        handler.removeCallbacks(locationTimeoutRunnable);
                        handler.removeCallbacks(keyTimeoutRunnable);
                        if (success) {
                            String apiKey = String.valueOf(result);
                            DebugLog.logd( "apiKey received");
                            // A response that is empty or contains "com.android.volley" or
                            // "Exception" is taken as error text rather than a key, so it is
                            // reported as failure and never saved.
                            if (apiKey.isEmpty() || apiKey.contains("com.android.volley") ||
                                    apiKey.contains("Exception")) {
                                if (listener != null) {
                                    detecting = false;
                                    listener.onError(locationRequestType,
                                            -101,
                                            "Detect current location failed.");
                                }
                                return;
                            }
                            //save new api_key
                            if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context)))
                                PreferenceHelper.saveApiKeyFindLocation(context, apiKey);

                            detectLocation(context);
                        } else {
                            detecting = false;
                            if (listener != null)
                                listener.onError(locationRequestType,
                                        -101,
                                        "Detect current location failed.");
                        }
                    }
                });

        // Arms the key timeout only; detectLocation arms the lookup timeout when it sends that
        // request.
        try {
            handler.removeCallbacks(locationTimeoutRunnable);
            handler.removeCallbacks(keyTimeoutRunnable);
            handler.postDelayed(keyTimeoutRunnable, timeoutMillis);
        } catch (Exception e) {
        }
    }

    /**
     * Fires at the end of the lookup window; if the request has not answered, it cancels
     * everything tagged "GET_ADDRESS_FROM_NETWORK" in the shared queue and reports failure,
     * otherwise it does nothing.
     */
    Runnable locationTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (!locationRequestDone) {
                DebugLog.loge("Cancel get location from network");
                detecting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null)
                    listener.onError(locationRequestType, -101,
                            "Detect current location failed.");

            }
        }
    };

    /**
     * Same check for the key step, cancelling requests tagged "REQUEST_TAG_GET_KEY".
     */
    Runnable keyTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (!keyRequestDone) {
                DebugLog.loge("Cancel get API key");
                detecting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null)
                    listener.onError(locationRequestType, -101,
                            "Detect current location failed.");
            }
        }
    };
}

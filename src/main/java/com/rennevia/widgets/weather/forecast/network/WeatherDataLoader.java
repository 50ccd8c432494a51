/*
 * Fetches forecasts through the relay for a coordinate pair and reports them to a WeatherListener
 * in two streams. One is the current forecast, under requestType, optionally throttled by a 15- or
 * 30-minute freshness window. The other is a forecast at a given time, under hourlyRequestType.
 * Each stream has its own in-flight flag, Handler and 10-second timeout, which cancels its tagged
 * request in the shared Volley queue and reports error -101. A response counts as valid only if it
 * contains both "timezone" and "hourly". Handlers are created on the first request, so requests
 * must start on a thread with a Looper.
 */
package com.rennevia.widgets.weather.forecast.network;

import android.os.Handler;
import android.util.Log;

import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.utility.DebugLog;

public class WeatherDataLoader {

    private WeatherListener listener;
    /**
     * Defaults to WEATHER_REQUEST; the two-argument constructor overrides it, which also changes
     * the request tag, so loaders of different types cancel separately.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * In-flight flags read by the timeout runnables; a timeout acts only while its flag is still
     * set.
     */
    private boolean requesting = false;
    private boolean hourlyRequesting = false;
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;
    /**
     * Handed back unchanged to the listener with each answer, so set it with setUpdateTime before
     * the request it should label.
     */
    private String updateTime = "";

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Lets callers change the in-flight flag from outside, which decides whether a pending timeout
     * still cancels and reports.
     */
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public WeatherDataLoader(WeatherListener listener) {
        this.listener = listener;
    }

    public WeatherDataLoader(RequestType requestType, WeatherListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    /**
     * The network is skipped when the last update is under 15 minutes old: with updatedTime ten
     * minutes back, 600 000 < 900 000 ms, so the listener gets onError -101 with an empty message.
     * A zero or negative updatedTime always requests.
     */
    public void getWeatherData(double lat, double lng, long updatedTime) {
        DebugLog.loge("getWeatherData");
        if (updatedTime > 0
                && System.currentTimeMillis() - updatedTime < 1000 * 60 * 15) {
            Log.d(getClass().getSimpleName(),
                    "\nRETURN WHEN request lower 15 minutes:: "
                            + "\nCurrent Time: "
                            + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss")
                            + "\nUpdated Time: "
                            + WeatherUtils.formatTime(updatedTime, "HH:mm:ss"));
            if (listener != null)
                listener.onError(requestType, -101, "");
            return;
        }

        requestWeather(lat, lng);
    }

    /**
     * Same as getWeatherData but with a 30-minute window of 1 800 000 ms.
     */
    public void getWeatherDataThirtyMinCache(double lat, double lng, long updatedTime) {
        if (updatedTime > 0
                && System.currentTimeMillis() - updatedTime < 1000 * 60 * 30) {
            Log.e(getClass().getSimpleName(),
                    "\nRETURN WHEN request lower 30 minutes:: "
                            + "\nCurrent Time: "
                            + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss")
                            + "\nUpdated Time: "
                            + WeatherUtils.formatTime(updatedTime, "HH:mm:ss"));
            if (listener != null)
                listener.onError(requestType, -101, "");
            return;
        }

        requestWeather(lat, lng);
    }

    private void requestWeather(double lat, double lng) {
        // Refuses with onError -101 while a timed forecast request is still in flight.
        if (hourlyRequesting) {
            if (listener != null)
                listener.onError(requestType, -101, "");
            return;
        }
        requesting = true;
        // The tag joins a fixed prefix with the request type's text, so the timeout cancels only
        // this loader type's requests.
        String requestTag = "GET_WEATHER_DATA" + requestType.toString();
        // Each answer carries the update time set for its own request, even when a later
        // request has set another since.
        final String requestUpdateTime = updateTime;
        new GeocodeRequest().request(UrlBuilder.buildForecastUrl(lat, lng), requestTag, true,
                new RequestCallback() {

                    @Override
                    public void onResult(boolean success, Object result) {
                        // Cleared before anything else so a timeout firing later finds nothing
                        // pending and does nothing.
                        requesting = false;
                        if (success) {
                            String response = String.valueOf(result);
                            if (response != null && !response.isEmpty()) {
                                // Return valid result if response contains this
                                if (response.contains("timezone") && listener != null && response.contains("hourly")) {
                                    listener.onSuccess(requestType, response, requestUpdateTime);
                                    return;
                                }
                            }

                        }
                        if (listener != null)
                            listener.onError(requestType, -101,
                                    requestUpdateTime);

                    }
                });

        // Rearming replaces any pending timeout, so only the latest current-forecast request is
        // watched.
        if (timeoutHandler == null)
            timeoutHandler = new Handler();
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    /**
     * Refuses while another timed request is in flight, so only one runs at a time; this stream
     * has no freshness check.
     */
    public void requestHourlyWeather(double lat, double lng, long timeInMilli) {
        if (hourlyRequesting) {
            if (listener != null)
                listener.onError(hourlyRequestType, -101, "");
            return;
        }
        hourlyRequesting = true;
        String requestTag = "GET_WEATHER_DATA" + hourlyRequestType.toString();
        new GeocodeRequest().request(UrlBuilder.buildForecastTimeUrl(lat, lng, timeInMilli), requestTag, true,
                new RequestCallback() {

                    @Override
                    public void onResult(boolean success, Object result) {
                        hourlyRequesting = false;
                        if (success) {
                            String response = String.valueOf(result);
                            if (response != null && !response.isEmpty()) {
                                // Return valid result if response contains this
                                if (response.contains("timezone") && listener != null && response.contains("hourly")) {
                                    // The requested time, as a string, comes back in the
                                    // updateTime slot so the listener can tell which request time
                                    // the answer belongs to.
                                    listener.onSuccess(hourlyRequestType, response,
                                            String.valueOf(timeInMilli));
                                    return;
                                }
                            }

                        }
                        // Errors in this stream carry an empty message, whereas the current stream
                        // passes its update time.
                        if (listener != null)
                            listener.onError(hourlyRequestType, -101,
                                    "");
                    }
                });

        if (hourlyTimeoutHandler == null)
            hourlyTimeoutHandler = new Handler();
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10000);
    }

    /**
     * Runs 10 seconds after requestWeather; if no answer has cleared requesting, it cancels the
     * matching tagged requests and reports onError with the current updateTime field.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                // The queue matches a tag object by identity, so the built tag is compared by value.
                BaseApplication.getInstance().getRequestQueue().cancelAll(
                        request -> ("GET_WEATHER_DATA" + requestType.toString()).equals(request.getTag()));

                if (listener != null)
                    listener.onError(requestType, -101,
                            updateTime);

            }
        }
    };

    /**
     * Timeout for the timed stream; it works the same way but cancels by its own tag and sends an
     * empty message.
     */
    Runnable hourlyTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (hourlyRequesting) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll(
                        request -> ("GET_WEATHER_DATA" + hourlyRequestType.toString()).equals(request.getTag()));

                if (listener != null)
                    listener.onError(hourlyRequestType, -101,
                            "");

            }
        }
    };
}

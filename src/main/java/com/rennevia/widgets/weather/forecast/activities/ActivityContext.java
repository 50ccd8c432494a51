/*
 * Keeps a static pointer to the most recently created or resumed instance. It is set in onCreate
 * and onResume, and onDestroy clears it only while it still points at the instance being
 * destroyed. Request callbacks are split unevenly. A success reaches onLocationIpResponse only for
 * CURRENT_LOCATION_IP. Every error reaches onLocationIpError, whatever its request type.
 * Subclasses add behaviour by overriding these hooks and onBackPressedCompat.
 */
package com.rennevia.widgets.weather.forecast.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;

/**
 * Base of the main screen: the ads and pro flags, the activity in front (for fragments that
 * ask for it), and the bridge from request callbacks to the location-by-IP handlers.
 */
public class ActivityContext extends AppCompatActivity implements WeatherListener, Response.ErrorListener {

    /**
     * The pro version answers unpaid; nothing in the app sets it.
     */
    public static final boolean isProVersion = Boolean.parseBoolean("false");
    /**
     * Ads are shown in the unpaid version.
     */
    public static boolean adsEnabled = !isProVersion;
    /**
     * Static, so it outlives any one instance. With two instances alive it holds whichever passed
     * onCreate or onResume last.
     */
    private static ActivityContext currentActivity;

    /**
     * Returns null before the first onCreate and after the front instance is destroyed, so callers
     * must check for null.
     */
    public static ActivityContext getCurrentActivity() {
        return currentActivity;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared after the fragments are destroyed: they ask for it as their context meanwhile.
        super.onDestroy();
        // The identity check keeps an older instance's late onDestroy from clearing a newer
        // instance that has already resumed.
        if (currentActivity == this) currentActivity = null;
    }

    /**
     * Back goes through onBackPressedCompat, which subclasses replace with their own flow.
     */
    @Override
    public void onBackPressed() {
        onBackPressedCompat();
    }

    public void onBackPressedCompat() {
        super.onBackPressed();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String updateTime) {
        // Successes of any other request type are dropped here without a trace.
        if (requestType == RequestType.CURRENT_LOCATION_IP) {
            onLocationIpResponse(requestType, response, updateTime);
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Unlike onSuccess, this does not filter by request type, so any failed request lands in
        // the location-by-IP error hook.
        onLocationIpError(requestType, errorCode, message);
    }

    /**
     * The answer of the location-by-IP lookup (JSON with country_code, city, latitude...).
     */
    public void onLocationIpResponse(RequestType requestType, String response, String updateTime) {
    }

    public void onLocationIpError(RequestType requestType, int errorCode, String message) {
        Log.e("ActivityContext", requestType + " failed: " + errorCode + " " + message);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("ActivityContext", "request failed", error);
    }
}

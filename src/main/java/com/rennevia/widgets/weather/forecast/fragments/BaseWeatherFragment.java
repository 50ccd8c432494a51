/*
 * Supplies the shared base for the weather screens: empty callbacks for network results, weather
 * updates and setting changes, which subclasses override as needed. onCreate builds a presenter
 * for this fragment and registers it with the three update listener lists on WeatherAdHolder, and
 * onDestroy unregisters it. It also offers unit and time-format flags read from stored
 * preferences, a context lookup and a long toast helper.
 */
package com.rennevia.widgets.weather.forecast.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rennevia.widgets.weather.forecast.MainActivity;
import com.rennevia.widgets.weather.forecast.activities.ActivityContext;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherListener;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.rennevia.widgets.weather.forecast.weather.WeatherPresenter;
import com.rennevia.widgets.weather.forecast.weather.updates.current.CurrentWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.updates.daily.DailyWeatherListener;
import com.rennevia.widgets.weather.forecast.weather.updates.hourly.HourlyWeatherListener;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, WeatherListener, CurrentWeatherListener, DailyWeatherListener, HourlyWeatherListener {

    /**
     * Taken from MainActivity.getInstance() when the fragment object is constructed, not when it
     * is attached.
     */
    public MainActivity activity = MainActivity.getInstance();
    private WeatherPresenter weatherPresenter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherPresenter = new WeatherPresenter(this);
        // Each registration here has a matching unregister in onDestroy, so every added listener
        // must be removed there too.
        WeatherAdHolder.currentWeatherListeners.register(this);
        WeatherAdHolder.dailyWeatherListeners.register(this);
        WeatherAdHolder.hourlyWeatherListeners.register(this);
    }

    @Override
    public void onDestroy() {
        WeatherAdHolder.currentWeatherListeners.unregister(this);
        WeatherAdHolder.dailyWeatherListeners.unregister(this);
        WeatherAdHolder.hourlyWeatherListeners.unregister(this);
        super.onDestroy();
    }

    /**
     * The empty bodies are no-ops, so subclasses that call super lose nothing.
     */
    @Override
    public void updateTime() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onSuccess(RequestType requestType, String body, String tag) {

    }

    @Override
    public void onError(RequestType requestType, int statusCode, String message) {
    }

    @Override
    public Context getContext() {
        // Returns whatever ActivityContext reports as the current activity, not the host the
        // fragment was attached to.
        return ActivityContext.getCurrentActivity();
    }


    public boolean isTimeFormat12h() {
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
        // stored string reads as false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    public void showToast(String msg) {
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to makeText.
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }
}

package com.rennevia.widgets.weather.forecast.weather.updates.current;

/**
 * A screen showing current conditions. Registered on WeatherAdHolder.currentWeatherListeners:
 * onWeatherUpdated redraws the clock (WeatherAdHolder.timeUpdater, each minute) and onRefresh2
 * redraws distances and speeds in the chosen unit (WeatherAdHolder.distanceNotifier).
 */
public interface CurrentWeatherListener {

    void onWeatherUpdated();

    default void onRefresh2() {
    }
}

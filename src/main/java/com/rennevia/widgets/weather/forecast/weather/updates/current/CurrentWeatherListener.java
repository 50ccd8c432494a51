/*
 * Implementers must supply updateTime, while onUnitsChanged may be left as the empty default.
 */
package com.rennevia.widgets.weather.forecast.weather.updates.current;

/**
 * A screen showing current conditions. Registered on WeatherAdHolder.currentWeatherListeners:
 * updateTime redraws the clock (WeatherAdHolder.timeUpdater, each minute) and onUnitsChanged
 * redraws distances and speeds in the chosen unit (WeatherAdHolder.distanceNotifier).
 */
public interface CurrentWeatherListener {

    void updateTime();

    /**
     * Empty by default, so a screen that shows no distances or speeds can ignore distance unit
     * changes.
     */
    default void onUnitsChanged() {
    }
}

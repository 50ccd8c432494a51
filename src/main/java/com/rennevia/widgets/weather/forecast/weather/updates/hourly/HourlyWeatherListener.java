/*
 * A single abstract method, so a lambda can implement it; timeFormatNotifier calls it before the
 * lock screen clocks.
 */
package com.rennevia.widgets.weather.forecast.weather.updates.hourly;

/**
 * A screen showing times of day. Registered on WeatherAdHolder.hourlyWeatherListeners:
 * onTimeFormatChanged redraws them in the chosen 12/24-hour format
 * (WeatherAdHolder.timeFormatNotifier).
 */
public interface HourlyWeatherListener {

    void onTimeFormatChanged();
}

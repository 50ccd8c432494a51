/*
 * One callback, onStopped; none of WeatherAdHolder's notifiers calls it.
 */
package com.rennevia.widgets.weather.forecast.weather.listeners.hourly;

/**
 * The lock screen's hourly forecast, registered on WeatherAdHolder.hourlyWeather; onStopped means
 * a weather load stopped.
 */
public interface HourlyWeatherListener {

    void onStopped();
}

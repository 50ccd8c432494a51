/*
 * Shares its simple name with the updates-package interface. WeatherAdHolder's shown notifiers
 * call only updateTime on it.
 */
package com.rennevia.widgets.weather.forecast.weather.listeners.current;

/**
 * The lock screen's current weather, registered on WeatherAdHolder.currentWeather: updateTime
 * redraws its clock (WeatherAdHolder.timeUpdater, timeFormatNotifier); onStarted means a weather
 * load started.
 */
public interface CurrentWeatherListener {

    void onStarted();

    void updateTime();
}

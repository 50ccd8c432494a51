/*
 * One callback, onReady; none of WeatherAdHolder's notifiers calls it.
 */
package com.rennevia.widgets.weather.forecast.weather.listeners.daily;

/**
 * The lock screen's daily forecast, registered on WeatherAdHolder.dailyWeather; onReady means
 * new weather is ready.
 */
public interface DailyWeatherListener {

    void onReady();
}

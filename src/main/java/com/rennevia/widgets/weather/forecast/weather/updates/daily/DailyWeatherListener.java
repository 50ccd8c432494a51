/*
 * Both methods are abstract, so every implementer must handle both events; temperatureNotifier
 * calls only the first.
 */
package com.rennevia.widgets.weather.forecast.weather.updates.daily;

/**
 * A screen showing temperatures. Registered on WeatherAdHolder.dailyWeatherListeners:
 * onTemperatureUnitChanged redraws them in the chosen unit (WeatherAdHolder.temperatureNotifier);
 * onDataChanged is told when the stored data changed.
 */
public interface DailyWeatherListener {

    void onTemperatureUnitChanged();

    void onDataChanged();
}

/*
 * Adds one day's temperature extremes and sun times to the fields inherited from Currently. The
 * fields are private and have only getters, so their values are written by code that sets fields
 * directly.
 */
package com.rennevia.widgets.weather.forecast.models.weather;

public class DataDay extends Currently {

    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private long sunriseTime;
    private long sunsetTime;

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }
}

/*
 * Holds one snapshot of current conditions with getters only, so its values come from
 * deserialization rather than from setters in this class. Numeric fields default to 0, and summary
 * and icon to empty strings. uvIndex and precipType start null and need null checks.
 */
package com.rennevia.widgets.weather.forecast.models.weather;

import java.io.Serializable;

public class Currently implements Serializable {

    private long time;
    private String summary = "";
    private String icon = "";
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    /**
     * Kept as a String, unlike the other measurements, so a numeric value must be parsed by the
     * reader.
     */
    private String uvIndex;
    private double precipIntensity;
    private double precipProbability;
    /**
     * Null when absent, since no default is given.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public String getUvIndex() {
        return uvIndex;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}

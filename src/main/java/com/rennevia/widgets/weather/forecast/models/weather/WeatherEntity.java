/*
 * One place's cached forecast: its coordinates, time zone, current conditions and hourly and daily
 * lists. After parsing, the services set two more values: the fetch time and the address text. The
 * services pass updatedTime to the loader, which uses it to decide whether to fetch again.
 */
package com.rennevia.widgets.weather.forecast.models.weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable {

    private String latitude;
    private String longitude;
    /**
     * These defaults keep the time zone, the offset text and the three sections non-null when the
     * constructor builds the object.
     */
    private String timezone = "";
    private String offset = "0";
    private Currently currently = new Currently();
    private Hourly hourly = new Hourly();
    private Daily daily = new Daily();
    /**
     * Device time in milliseconds of the last stored fetch; it stays 0 until setUpdatedTime runs.
     */
    private long updatedTime;
    private String addressFormatted = "";

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}

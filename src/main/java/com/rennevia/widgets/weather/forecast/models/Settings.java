/*
 * Serializable set of display choices: flags for 12-hour time, Fahrenheit, kilometres, lock screen
 * and daily and ongoing notifications, plus int unit choices for precipitation, wind speed and
 * pressure, with pressure starting at 1 and the others at 0.
 */
package com.rennevia.widgets.weather.forecast.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;

    public Settings() {
    }
}

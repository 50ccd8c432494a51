/*
 * Wraps the per-hour forecast entries in one list, which starts empty rather than null.
 */
package com.rennevia.widgets.weather.forecast.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Hourly implements Serializable {

    private ArrayList<DataHour> data = new ArrayList<DataHour>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}

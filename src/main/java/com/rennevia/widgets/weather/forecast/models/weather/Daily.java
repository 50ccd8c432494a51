/*
 * Wraps the per-day forecast entries in one list, which starts empty rather than null.
 */
package com.rennevia.widgets.weather.forecast.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Daily implements Serializable {

    private ArrayList<DataDay> data = new ArrayList<DataDay>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}

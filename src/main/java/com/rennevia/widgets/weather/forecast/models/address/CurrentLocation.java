/*
 * Serializable wrapper around a list of AddressLocation results with a getter and setter; the list
 * stays null until set, so callers must check it before use.
 */
package com.rennevia.widgets.weather.forecast.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {

    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }
    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}

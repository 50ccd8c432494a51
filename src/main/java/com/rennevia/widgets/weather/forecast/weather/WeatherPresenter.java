/*
 * Holds in a final field the WeatherListener passed to the constructor, so the screen it serves is
 * fixed for the presenter's life.
 */
package com.rennevia.widgets.weather.forecast.weather;

import com.rennevia.widgets.weather.forecast.network.WeatherListener;

/**
 * Presenter of a weather screen; it keeps the screen that receives the weather requests' results.
 */
public class WeatherPresenter {

    private final WeatherListener view;

    public WeatherPresenter(WeatherListener view) {
        this.view = view;
    }
}

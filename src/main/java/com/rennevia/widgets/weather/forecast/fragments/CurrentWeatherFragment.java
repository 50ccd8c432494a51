/*
 * Passes the bottom banner into its own root view whenever refreshAd is called. It does nothing
 * while it has no view or while its view is not a container.
 */
package com.rennevia.widgets.weather.forecast.fragments;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.rennevia.widgets.weather.forecast.utils.AdManager;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;

/**
 * MainActivity's currentFragment slot, told by refreshAd when the bottom banner loads. Nothing
 * creates one, so it has no screen of its own: the banner goes into its view only if it has one.
 */
public class CurrentWeatherFragment extends Fragment {

    public void refreshAd() {
        if (getView() instanceof ViewGroup)
            AdManager.showAdInView((ViewGroup) getView(), WeatherAdHolder.bottomAdView);
    }
}

/*
 * Contract between the radar presenter and its screen: the presenter calls back with settings and
 * the address, and the overlay-type callback is inherited from RadarTypeListener.
 */
package com.rennevia.widgets.weather.forecast.activities.radar;

import com.rennevia.widgets.weather.forecast.base.MvpView;
import com.rennevia.widgets.weather.forecast.models.AppSettings;

public interface RadarView extends RadarTypeListener,MvpView {

    void onSettingsLoaded(AppSettings settings);

    void onAddressChanged(String address);



}

/*
 * Callback for a chosen radar overlay type, implemented by RadarActivity through RadarView.
 */
package com.rennevia.widgets.weather.forecast.activities.radar;

import com.rennevia.widgets.weather.forecast.models.radar.RadarType;

public interface RadarTypeListener {

    void onRadarTypeSelected(RadarType radarType);
}

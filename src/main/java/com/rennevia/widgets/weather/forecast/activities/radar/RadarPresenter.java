/*
 * Gives the radar screen its display units and the address to show. start first builds AppSettings
 * from the temperature unit ("F" or "C") and the stored wind speed unit, then pushes the address
 * name to the view. Both steps reach the screen through getView(), so attachView must come before
 * start.
 */
package com.rennevia.widgets.weather.forecast.activities.radar;

import android.content.Context;

import com.rennevia.widgets.weather.forecast.base.BasePresenter;
import com.rennevia.widgets.weather.forecast.models.AppSettings;
import com.rennevia.widgets.weather.forecast.models.WindSpeed;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {

    private AppSettings settings;
    private String addressName = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private Context context;
    private int retryCount = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    RadarPresenter(Context context, String areaPlaceName, Double latitude, Double longitude) {
        this.context = context;
        this.addressName = areaPlaceName;
        this.latitude = latitude;
        this.longitude = longitude;

    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadSettings();
        pushAddress();
    }

    private void pushAddress() {
        try {
            // A null address pushes nothing; any exception from the view is logged, not rethrown.
            if (addressName != null)
                getView().onAddressChanged(addressName);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    private void loadSettings() {
        //check temperature unit
        if (WeatherUtils.isFahrenheit(context)) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }


        //check windSpeed unit
        this.windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        this.settings = new AppSettings(this.temperatureUnit, this.windSpeedUnit);
        // Settings are delivered only while a view is attached.
        if (this.getView() != null) {
            this.getView().onSettingsLoaded(this.settings);
        }
    }

}

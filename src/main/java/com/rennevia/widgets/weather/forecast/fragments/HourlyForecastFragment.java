/*
 * Reuses DailyForecastFragment's view setup, background and banner handling. It changes only the
 * title and builds an hourly list adapter from KEY_HOURLY.
 */
package com.rennevia.widgets.weather.forecast.fragments;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.adapters.HourlyListAdapter;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;

import java.util.ArrayList;

/**
 * The place's hours in detail, opened by HomeFragment ("more hours", an hour cell) in the screen
 * of DailyForecastFragment. Arguments: KEY_HOURLY (ArrayList of DataHour), KEY_TIMEZONE,
 * KEY_OFFSET (UTC offset in ms) and KEY_ADDRESS_NAME.
 */
public class HourlyForecastFragment extends DailyForecastFragment {

    @Override
    protected int getTitle() {
        return R.string.title_hourly_forecast;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ListAdapter createAdapter(Bundle args) {
        // The settings flags go to the adapter in this order: Fahrenheit, kilometres, 12-hour
        // clock.
        return new HourlyListAdapter(getActivity(), (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY"),
                args.getString("KEY_TIMEZONE"), args.getInt("KEY_OFFSET"), isFahrenheit(), isKmDistance(), isTimeFormat12h());
    }
}

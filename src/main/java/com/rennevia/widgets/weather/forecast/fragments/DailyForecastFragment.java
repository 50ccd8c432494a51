/*
 * Inflates the detail layout, sets the background, switches MainActivity into detail mode, fills
 * the header and list, and places the banner, in that order within onCreateView. The title and
 * list adapter come from getTitle and createAdapter, which HourlyForecastFragment overrides to
 * reuse this screen for hours. activity and the unit helpers isFahrenheit, isKmDistance and
 * isTimeFormat12h are inherited.
 */
package com.rennevia.widgets.weather.forecast.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.adapters.HourlyDetailsAdapter;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.utils.AdManager;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;

import java.util.ArrayList;

/**
 * The place's days in detail, opened by HomeFragment ("more days", a day of the daily row) over the
 * pager through MainActivity.replaceFragment. Arguments: KEY_DAY (ArrayList of DataDay),
 * KEY_TIMEZONE, KEY_OFFSET (UTC offset in ms) and KEY_ADDRESS_NAME. HourlyForecastFragment shows
 * the hours in the same screen.
 */
public class DailyForecastFragment extends BaseWeatherFragment {

    /**
     * The banner container is found in onCreateView and is null before that.
     */
    private LinearLayout bannerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_forecast_details, container, false);
        // getArguments is read without a null check, so the fragment must be created with its
        // arguments set.
        Bundle args = getArguments();
        // The home page's background when the background follows the weather (default on).
        if (activity.getBackgroundRes() != 0 && new PreferenceHelper().getBooleanSPR("key_auto_change_bg", getActivity(), true))
            rootView.setBackgroundResource(activity.getBackgroundRes());
        // Hides the pager and the home options and turns the menu icon into back; MainActivity's
        // back (handleBack, toggleDrawer) restores them.
        activity.setBackgroundRes(activity.getBackgroundRes());
        activity.setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
        activity.setLocationClickDisabled(true);

        ((TextView) rootView.findViewById(R.id.tv_forecast_address)).setText(args.getString("KEY_ADDRESS_NAME"));
        ((TextView) rootView.findViewById(R.id.tv_forecast_title)).setText(getTitle());
        ((ListView) rootView.findViewById(R.id.lv_forecast)).setAdapter(createAdapter(args));
        // Assigned before refreshAd so the banner has a container on this first call.
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_forecast_banner);
        refreshAd();
        return rootView;
    }

    /**
     * Overridden by HourlyForecastFragment to change only the header title.
     */
    protected int getTitle() {
        return R.string.title_daily_forecast;
    }

    /**
     * Units follow the settings: the temperature unit here, the others read by the adapter. No
     * setting hides the details or the wind chill line, so both are shown.
     */
    @SuppressWarnings("unchecked")
    protected ListAdapter createAdapter(Bundle args) {
        // The cast to ArrayList is checked at runtime, but its element type is not.
        return new HourlyDetailsAdapter(getActivity(), (ArrayList<DataDay>) args.getSerializable("KEY_DAY"),
                args.getString("KEY_TIMEZONE"), args.getInt("KEY_OFFSET"), isFahrenheit(), true, true);
    }

    /**
     * Puts the bottom banner in this screen; MainActivity calls it when the banner loads. Before
     * the view exists there is no container and nothing happens.
     */
    public void refreshAd() {
        AdManager.showAdInView(bannerLayout, WeatherAdHolder.bottomAdView);
    }
}

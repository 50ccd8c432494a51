/*
 * Shows one saved location's weather as a page: current conditions, a sun arc, hourly and daily
 * lists with charts, and an embedded radar page, or an ad page instead when the address is flagged
 * for ads. updateAddress or a swipe refresh starts a background read of the locally stored
 * forecast for the address's coordinates. A missing or stale copy leads to a network request
 * through WeatherDataLoader, whose reply is parsed, stored and pushed to widgets in
 * SaveWeatherTask before updateUI fills the views. updateUI leaves the forecast, time offset,
 * hourly and daily lists in fields that the unit, time-format and click handlers read later, so
 * before a forecast arrives those handlers work on empty defaults. The radar WebView is built on
 * demand, guarded by a 15 second timeout, and torn down on timeout or destroy.
 */
package com.rennevia.widgets.weather.forecast.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.rennevia.widgets.weather.forecast.FeatureFlags;
import com.rennevia.widgets.weather.forecast.MainActivity;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.adapters.BarChartAdapter;
import com.rennevia.widgets.weather.forecast.adapters.DailyForecastAdapter;
import com.rennevia.widgets.weather.forecast.adapters.HourlyRainAdapter;
import com.rennevia.widgets.weather.forecast.custom.ChartValueFormatter;
import com.rennevia.widgets.weather.forecast.custom.view.CircularSeekBar;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.BarChartItem;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.weather.Currently;
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.utils.AdManager;
import com.rennevia.widgets.weather.forecast.utils.ShareHelper;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.utils.radar.RadarHelper;
import com.rennevia.widgets.weather.forecast.weather.ItemClickListener;
import com.rennevia.widgets.weather.forecast.weather.ItemClickWithPositionListener;
import com.rennevia.widgets.weather.forecast.weather.ItemTouchListener;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One forecast page. It is its own swipe-refresh, click, row-click and row-touch listener, and it
 * receives WeatherDataLoader replies through the onSuccess and onError overrides. The activity
 * field, the unit and time-format checks and the base callbacks come from BaseWeatherFragment.
 */
public class HomeFragment extends BaseWeatherFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ItemClickWithPositionListener, ItemClickListener, ItemTouchListener {

    /**
     * Reads the stored forecast for fetchWeather. It is kept so a new call can cancel the previous
     * read; a cancelled AsyncTask skips onPostExecute, so an older read never reaches the page.
     */
    LoadWeatherTask locationTask;
    /**
     * Reads the stored forecast for updateAddress. It is cancelled in the same way before a new
     * read starts, so switching addresses quickly leaves only the last read able to update the
     * page.
     */
    AddressWeatherTask addressTask;

    private View rootView;
    private ScrollView mainScroll, adScroll;

    private TextView dateText, hourText, timeTypeText, temperatureUnitText, temperatureText,
            maxTempText, minTempText, windSpeedText, summaryText;

    private TextView windText;
    private TextView speedText;
    private TextView humidityText;

    private TextView humidityBottomText;
    private TextView precipitationText;
    private TextView uvIndexText;
    private TextView precipProbabilityText;
    private TextView apparentTempText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView sunsetText;
    private SwipeRefreshLayout refreshLayout;

    private ImageView weatherIcon, precipTypeIcon, shareIcon, rateIcon;
    private RecyclerView hourRecycler, dayRecycler;
    private RelativeLayout adsLayout;
    private LinearLayout homeWeatherLayout, websiteLayout, radarAddressLayout, radarMapLayout, locationLayout;
    private FrameLayout radarMapFrame;
    private TextView radarText;

    private ProgressBar radarProgressBar;
    private WebView radarWebView;
    private TextView radarOverlayText;
    private ImageView fakeRadarImage;
    private ImageView radarAddressButton;

    private WeatherDataLoader weatherRequest;
    private WeatherEntity weatherEntity;

    private LinearLayout nativeHomeAd, adsTwo;
    private LinearLayout nativeAdView, nativeAdBottom, adViewBottom;

    TextView precipLabel;

    /**
     * Static, so every HomeFragment in the process shares it. showRadarMap builds a radar WebView
     * only once this is non-null: the first call in the process just stores "lat,lng" here and
     * loads nothing.
     */
    static String radarCacheKey;
    private Address address = new Address();
    /**
     * loadFlag comes from updateAddress. When it is true, updateUI saves the forecast under
     * "KEY_ADD_DATABASE_WEATHER" and replaces the forecast's time offset with the device zone's
     * own offset.
     */
    private boolean isDestroyed, loadFlag;
    private String timezone;
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private HourlyRainAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private SaveWeatherTask weatherTask;
    /**
     * Milliseconds to add to UTC for the forecast's location. It is passed to TimeFormatter, the
     * hourly adapter and the detail fragments, and it keeps its previous value when the forecast's
     * offset text cannot be parsed.
     */
    private int timeOffset;
    /**
     * Together with radarLoading this tracks a single radar attempt. Both false means none is
     * running; showRadarMap sets loading, onPageFinished swaps it to loaded, and the timeout and
     * onDestroy clear both. A new attempt starts only when both are false.
     */
    private boolean radarLoaded;
    private boolean radarLoading;
    private boolean radarShowing = false;

    private LineChart hourlyChart;
    private RecyclerView dailyChartRecycler;

    int pageIndex = 0;
    private TextView sunriseTopText, sunsetTopText, minTempTopText,
            maxTempTopText, currentTempUnitText, currentTimeTopText;

    private TextView windSpeedTopText;
    private CircularSeekBar sunProgress;
    private ImageView mapTypeSwitch;

    /**
     * Static defaults, overwritten in onCreateView with the localized strings after their
     * placeholder is removed; updateUI shows one of them above the precipitation probability.
     */
    public static String rainLabel = "Chance of Rain";
    public static String snowLabel = "Chance of Snow";

    /**
     * Created on first use. Handler() binds to the looper of the calling thread, which is the main
     * thread here because showRadarMap runs from UI callbacks and onPostExecute.
     */
    private Handler radarHandler;
    /**
     * Set only in initViews, on API 19 exactly; it stops updateUI and setUserVisibleHint from
     * starting the radar.
     */
    boolean radarDisabled = false;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Posted by scheduleRadarTimeout and removed by onPageFinished, so it runs only when the page
     * has not finished within 15 seconds. It acts only while an attempt is still loading. It then
     * frees the WebView, keeps the placeholder image and hides the spinner. Because radarLoading
     * ends up false, a later updateUI or visibility change may try again.
     */
    private Runnable radarTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!radarLoaded && radarLoading && radarWebView != null) {
                radarLoading = false;
                radarLoaded = false;

                // Loading is stopped and the cache cleared before destroy(), because a destroyed
                // WebView must not be used again.
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                // Taken off the page and dropped, so pause, resume and destroy no longer reach it.
                radarAddressLayout.removeView(radarWebView);
                radarWebView.destroy();
                radarWebView = null;

                fakeRadarImage.setVisibility(View.VISIBLE);
                radarProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The keys "Address" and "IsPageCount" are read back in onCreateView. pageIndex is the page
     * position, and from 4 onward the radar is only a link.
     */
    public static HomeFragment newInstance(Address address, boolean isFree, int pageIndex) {

        // The arguments bundle survives the fragment being recreated, which is why the page's data
        // travels in it rather than in constructor fields.
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", isFree);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", pageIndex);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // rootView has to be assigned before initViews, which looks up every view by id inside it.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        initViews();
        List<?> addressList = Preference.getAddressList(getContext());
        // Four or more saved addresses hide the activity's add-location button. A null list, or
        // three or fewer addresses, show it. updateAddress repeats the same check.
        if (addressList != null && addressList.size() > 3) {
            activity.getAddLocationView().setVisibility(View.GONE);
        } else {
            activity.getAddLocationView().setVisibility(View.VISIBLE);
        }

        address = (Address) getArguments().getSerializable("Address");
        pageIndex = getArguments().getInt("IsPageCount");
        // Pages from index 4 on show no embedded map. The frame is hidden, "Radar" becomes an
        // underlined italic link, and setMargins takes pixels, so the margins are 10 and 20 px
        // rather than dp.
        if (pageIndex >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarText.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 20, 10, 20);
                radarMapLayout.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This fragment is passed as the callback, so replies arrive in onSuccess, onError and
        // onErrorResponse below.
        weatherRequest = new WeatherDataLoader(this);

        TextView lbRainChanceNote = (TextView) rootView.findViewById(R.id.tvRainChanceExplain);
        TextView lbSnowChanceNote = (TextView) rootView.findViewById(R.id.tvSnowChanceExplain);

        // The localized text contains "{rain}" or "{snow}", which is removed rather than filled
        // in. The result is stored in the static labels so updateUI can reuse it for precipLabel.
        rainLabel = getString(R.string.ChanceRain);
        snowLabel = getString(R.string.ChanceSnow);

        if (rainLabel != null && lbRainChanceNote != null) {
            rainLabel = rainLabel.replace("{rain}", "");
            lbRainChanceNote.setText(rainLabel);
        }

        if (snowLabel != null & lbSnowChanceNote != null) {
            snowLabel = snowLabel.replace("{snow}", "");
            lbSnowChanceNote.setText(snowLabel);
        }

        return rootView;
    }

    /**
     * Points the page at a new address and shows either the ad page or the weather page. The
     * weather path needs geometry to start a stored-forecast read; without it the page only gets
     * its title and layout.
     */
    public void updateAddress(final Address address, boolean loadFlag) {
        this.address = address;
        this.loadFlag = loadFlag;
        boolean showAds = this.address.isAdView();

        assert activity != null;
        List<?> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            activity.getAddLocationView().setVisibility(View.GONE);
        } else {
            activity.getAddLocationView().setVisibility(View.VISIBLE);
        }

        // A current-location entry with no name gets the localized "current location" text, both
        // as the activity title and for the name later stamped on saved forecasts.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }

        activity.setTitleText(this.address.getFormatted_address());

        // An ad-flagged address fills both ad containers and scrolls the ad page to the top.
        // Otherwise the weather page is shown, scrolled to the top, and a forecast read is
        // started.
        if (showAds) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdManager.showAdInView(adsTwo, WeatherAdHolder.secondaryAd);
            AdManager.showAdInView(nativeHomeAd, WeatherAdHolder.homePageAd);
            adScroll.fullScroll(View.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            mainScroll.fullScroll(View.FOCUS_UP);
            if (this.address != null && this.address.getGeometry() != null) {
                // The "lat,lng" string, for example "48.85,2.35", is the same key SaveWeatherTask
                // stores under, so this read finds what an earlier reply saved.
                String coordinate = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();

                if (addressTask != null) addressTask.cancel(true);
                addressTask = new AddressWeatherTask(getContext(), coordinate);
                addressTask.execute("");
            }
        }
    }

    /**
     * Acts only in production builds with a network connection. An ad-flagged address gets the
     * full ad page; any other address gets an ad in the bottom container, which initViews hid.
     */
    public void showAdOrRadar() {
        if (FeatureFlags.isProduction && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdManager.showAdInView(nativeHomeAd, WeatherAdHolder.homePageAd);
                AdManager.showAdInView(adsTwo, WeatherAdHolder.secondaryAd);
                adScroll.fullScroll(View.FOCUS_UP);
            } else {
                AdManager.showAdInView(adViewBottom, WeatherAdHolder.secondaryAd);
            }
        }
    }

    /**
     * Does nothing unless the address has geometry with a location. The coordinate string is
     * "lat,lng", while the LoadWeatherTask constructor takes longitude before latitude.
     */
    private void fetchWeather() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();

            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
            try {
                // Cancelling first keeps at most one stored-forecast read pending, so repeated
                // refreshes do not stack network requests.
                if (locationTask != null) locationTask.cancel(true);
                String coordinate = latitude + "," + longitude;
                locationTask = new LoadWeatherTask(getContext(), coordinate, longitude, latitude);
                locationTask.execute("");
            } catch (Exception e) {

            }
        }
    }

    /**
     * On swipe refresh
     */
    @Override
    public void onRefresh() {
        // The spinner stays on until onSuccess, onError, onErrorResponse or one of the tasks turns
        // it off.
        refreshLayout.setRefreshing(true);
        fetchWeather();
        activity.setRefreshEnabled(true);
    }

    /**
     * Binds every view from rootView and wires the listeners. onCreateView calls it before reading
     * arguments, so nothing here may depend on address or pageIndex.
     */
    public void initViews() {

        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openMyLocation();
            }
        });
        nativeHomeAd = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwo = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adViewBottom = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottom = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = (LinearLayout) rootView.findViewById(R.id.ll_website);
        radarAddressLayout = (LinearLayout) rootView.findViewById(R.id.web_radar_address);

        radarMapLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = (FrameLayout) rootView.findViewById(R.id.fr_radar_map);
        radarText = (TextView) rootView.findViewById(R.id.tv_radar);

        // Only API 19 exactly, not the versions around it: the radar block is hidden and
        // radarDisabled keeps showRadarMap from ever being called.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarMapLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }

        fakeRadarImage = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgressBar = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = rootView.findViewById(R.id.rvChartDaily);

        radarOverlayText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.red_strip);

        mainScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);


        assert activity != null;
        timeTypeText = (TextView) rootView.findViewById(R.id.tv_type_time);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        speedText = (TextView) rootView.findViewById(R.id.tvSpeed);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateIcon = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_home);

        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = (TextView) rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);

        uvIndexText = (TextView) rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = (TextView) rootView.findViewById(R.id.tvPreciProbability);

        apparentTempText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        mapTypeSwitch = (ImageView) rootView.findViewById(R.id.switch_map_type);

        TextView dewPointLabelText = (TextView) rootView.findViewById(R.id.lbDewPoint);
        dewPointLabelText.setText(getContext().getString(R.string.DewPoint) + ":");

        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);

        dayRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);

        TextView lbMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView lbMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);

        //top screen
        sunriseTopText = (TextView) rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = (TextView) rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = (TextView) rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = (TextView) rootView.findViewById(R.id.max_temp_top);
        currentTempUnitText = (TextView) rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeTopText = (TextView) rootView.findViewById(R.id.current_time_top);

        sunProgress = (CircularSeekBar) rootView.findViewById(R.id.sun_progress);

        windSpeedTopText = (TextView) rootView.findViewById(R.id.wind_speed);

        final FrameLayout layoutParent = (FrameLayout) rootView.findViewById(R.id.layout_parent);
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Once laid out, make the parent as tall as it is wide

                        layoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        int parentWidth = layoutParent.getMeasuredWidth();

                        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                        lParams.height = parentWidth;
                        layoutParent.setLayoutParams(lParams);
                    }
                });

        lbMoreHour.setOnClickListener(this);
        lbMoreDay.setOnClickListener(this);

        // The three extra ad containers start hidden; showAdOrRadar later fills adViewBottom for
        // addresses that are not ad-flagged.
        nativeAdView.setVisibility(View.GONE);
        nativeAdBottom.setVisibility(View.GONE);
        adViewBottom.setVisibility(View.GONE);
        radarProgressBar.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        radarMapLayout.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarText.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);

        mainScroll.fullScroll(View.FOCUS_UP);
        adScroll.fullScroll(View.FOCUS_UP);

        // Returning false lets the scroll view still handle the touch. The call only allows the
        // refresh layout to intercept gestures again. updateUI later replaces this listener.
        mainScroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh is enabled only at scroll offset 0. At any other offset it is disabled,
        // so dragging down in mid-page scrolls instead of refreshing. This listener stays
        // registered for the page's lifetime.
        mainScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (mainScroll.getScrollY() == 0) {
                    refreshLayout.setEnabled(true);
                }
                else
                    refreshLayout.setEnabled(false);
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.shareApp(getActivity());
            }
        });

        rateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.rateApp(getContext());
            }
        });

        // Opens the site in a browser, with the path ending in the default Locale's language code,
        // for example "de".
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String languageCode = Locale.getDefault().getLanguage();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://homepage.example/" + languageCode));
                startActivity(browserIntent);
            }
        });

    }

    /**
     * The hourly chart sits under the hourly list, and the margins line its points up with the
     * list cells: 16 dp a side for the wider 12-hour cells, 7 dp for 24-hour cells.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();

        if (isTimeFormat12h()) {
            layout.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layout.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layout.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layout.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }

        hourlyChart.setLayoutParams(layout);

    }

    /**
     * Hides the loading dialog and spinner. A weather reply then goes to a background save and
     * parse, which runs before the base class sees the reply.
     */
    @Override
    public void onSuccess(RequestType type, String data, String cacheKey) {
        Log.e(this.getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideProgressDialog();
        refreshLayout.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            // Cancelling an unfinished save means only the newest reply can reach updateUI,
            // because a cancelled AsyncTask skips onPostExecute.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new SaveWeatherTask(data);
            weatherTask.execute("");
        }

        super.onSuccess(type, data, cacheKey);
    }

    /**
     * Fills every view from one forecast and stores the forecast, offset, timezone and lists in
     * fields for the later handlers. It ends by building the lists and charts and by starting the
     * radar if none is running.
     */
    private void updateUI(WeatherEntity weatherEntity) {

        if (loadFlag) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());

        }

        if (weatherEntity == null) return;
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;

        try {
            // The offset is hours as text. For example, "5.5" gives 5.5 × 3,600,000 = 19,800,000
            // ms. A NumberFormatException keeps the previous timeOffset.
            timeOffset = (int) (Float.parseFloat(this.weatherEntity.getOffset()) * (60 * 60 * 1000));
        } catch (NumberFormatException e) {

        }

        mainScroll.fullScroll(View.FOCUS_UP);
        adScroll.fullScroll(View.FOCUS_UP);

        currently = weatherEntity.getCurrently();
        timezone = weatherEntity.getTimezone();

        // The device zone's offset plus DST when it is in effect. For example, a +1 h zone in
        // summer time gives 3,600,000 + 3,600,000 = 7,200,000 ms. This replaces the forecast's
        // offset and is saved under "KEY_HOME_ADDRESS_OFFSET".
        if (loadFlag) {
            int androidTimeOffset = TimeZone.getDefault().getRawOffset();
            Date rightNow = Calendar.getInstance().getTime();
            if (TimeZone.getDefault().inDaylightTime(rightNow)) {
                androidTimeOffset += TimeZone.getDefault().getDSTSavings();
            }
            if (timeOffset != androidTimeOffset) {
                timeOffset = androidTimeOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeOffset, getContext());
        }

        // Forecast times are Unix seconds, hence × 1000L. The date reads as a localized weekday
        // abbreviation followed by the formatted date.
        String dateString = TimeFormatter.formatTimeLocalized(currently.getTime() * 1000L, timeOffset, "EEE", getContext()) + " " + TimeFormatter.formatDate(currently.getTime() * 1000L, timeOffset, getContext());
        dateText.setText(dateString);

        String hourString = TimeFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "HH:mm");
        hourText.setText(hourString);

        currentTimeTopText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);

        hourlyData = weatherEntity.getHourly().getData();
        dailyData = weatherEntity.getDaily().getData();
        // The first daily entry is taken as today. The min and max temperatures, sunrise and
        // sunset, and updatePressure all read it.
        today = dailyData.get(0);

        // The first branch gives 24-hour "HH:mm". The second gives 12-hour text with an am/pm
        // marker.
        if (!isTimeFormat12h()) {
            String sunRise = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm");
            String sunSet = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm");

            sunriseText.setText(sunRise);
            sunsetText.setText(sunSet);
            sunriseTopText.setText(sunRise);
            sunsetTopText.setText(sunSet);
        } else {
            // Dots are stripped from the markers, so "06:05 a.m." becomes "06:05 am". The top row
            // shows them upper-cased.
            String sunRise = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", "");
            String sunSet = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", "");

            sunriseText.setText(sunRise);
            sunsetText.setText(sunSet);

            sunriseTopText.setText(sunRise.toUpperCase());
            sunsetTopText.setText(sunSet.toUpperCase());

        }

        // The top time is rewritten with the device clock shifted by timeOffset, replacing the
        // forecast time just set on it.
        updateTime();

        String temperatureUnitString;
        // Forecast temperatures are Fahrenheit. The Celsius branch converts each value before
        // rounding; for example, 68 °F becomes 20.
        if (isFahrenheit()) {
            temperatureUnitString = "°" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            currentTempUnitText.setText(temperatureUnitString);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            temperatureUnitString = "°" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            currentTempUnitText.setText(temperatureUnitString);
            minTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "°");
        }

        // The stored unit chooses the wind text. 0 is the default and gives km/h, 1 gives mph, and
        // any other value gives m/s. The source speed is treated as mph and converted before
        // rounding.
        int wind_speed_unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);

        if (wind_speed_unit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_km));
        } else if (wind_speed_unit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())))
                    + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(String.valueOf(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed())))
                    + " " + getContext().getString(R.string.distance_mpers));
        }

        // Cloud cover and humidity are fractions from 0 to 1, so 0.63 shows as "63%".
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
        weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");
        humidityBottomText.setText(Math.round(currently.getHumidity() * 100) + "%");

        updatePressure();

        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
        }

        // Unit 0 gives millimetres with up to six decimals and no trailing zeros, so 0.5 shows as
        // "0.5". Any other unit gives inches with exactly four decimals in the default locale, so
        // 0.02 shows as "0.0200", with the unit appended without a space.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMillimeter(currently.getPrecipIntensity())) + " "
                    + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity())
                    + getContext().getString(R.string.inch_str));
        }
        precipProbabilityText.setText(Math.round(currently.getPrecipProbability() * 100) + "%");
        uvIndexText.setText(currently.getUvIndex() + "");

        precipLabel = (TextView) rootView.findViewById(R.id.lbPreciProbability);

        try {

            // A precipitation type of "snow", in any case, selects the snow label. A null or any
            // other type selects rain. If setting the text throws, the generic probability label
            // is used instead.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {
                precipLabel.setText(snowLabel);
            } else
                precipLabel.setText(rainLabel);
        } catch (Exception e) {
            if (precipLabel != null)
                precipLabel.setText(R.string.precip_probability_str);
        }

        // Both lists are rebuilt from the fields just assigned, which is why they come after
        // hourlyData, dailyData and timeOffset are set.
        setupHourlyList();
        setupDailyList();

        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        WeatherUtils.getWindDirectionShort(currently.getWindBearing(), getContext());

        precipTypeIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
        activity.setBackgroundImage(WeatherUtils.getBackgroundResource(currently.getIcon()));

        mainScroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // setOnTouchListener keeps a single listener, so this one replaces both the one set just
        // above and the one from initViews. From now on each touch on the scroll view asks the
        // refresh layout not to intercept.
        mainScroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        // Each update replaces the previous update's listener rather than adding one more.
        mainScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                if (mainScroll.getScrollY() == 0) {
                    refreshLayout.setEnabled(true);
                }
                else
                    refreshLayout.setEnabled(false);
            }
        };
        mainScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        // The sun arc is the share of daylight that has passed. For example, sunrise 21,600 and
        // sunset 64,800 give a length of 43,200 s; at time 43,200, elapsed is 21,600, and 21,600 ×
        // 100 / 43,200 = 50. Equal sunrise and sunset give 0.
        DataDay today = dailyData.get(0);
        int dayLightLength = (int) (today.getSunsetTime() - today.getSunriseTime());
        long elapsedDayLightTime = weatherEntity.getCurrently().getTime() - today.getSunriseTime();

        int progress;
        if (dayLightLength != 0)
            progress = (int) ((elapsedDayLightTime * 100) / dayLightLength);
        else progress = 0;

        sunProgress.setMax(100);

        // Before sunrise the value is negative and shows 0. After sunset it exceeds 100 and shows
        // 100.
        if (progress >= 0 && progress <= 100) {
            sunProgress.setProgress(progress);
        } else {
            if (progress > 100) {
                sunProgress.setProgress(100);
            }
            if (progress < 0) {
                sunProgress.setProgress(0);
            }
        }

        // Pages below index 4 load the embedded radar after the first forecast, unless an attempt
        // is already running, one has finished, or the device is API 19.
        if (pageIndex < 4) {
            if (!radarLoaded && !radarLoading) {
                try {
                    if (!radarDisabled)
                        showRadarMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Passing resume and pause to the WebView lets it pause and resume its work on the page along
     * with the fragment. After a timeout radarWebView is null, and both are skipped.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    boolean hasRequested = false;
    boolean radarShown = false;
    private boolean resumedVisible = false;


    /**
     * Needs a connection and a forecast, because the coordinates come from the forecast. A new
     * WebView replaces any earlier one in radarAddressLayout. The placeholder image stays until
     * onPageFinished or the timeout settles the attempt.
     */
    public void showRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && weatherEntity != null) {
            Log.d("showRadarMap", "showRadarMap");
            // The forecast holds the coordinates as text. A parse failure throws here, and the
            // callers in updateUI and setUserVisibleHint catch it.
            double lat = Double.parseDouble(weatherEntity.getLatitude());
            double lng = Double.parseDouble(weatherEntity.getLongitude());
            if (radarCacheKey == null) {
                radarCacheKey = lat + "," + lng;
            } else {
                // Marking the attempt as loading at once stops updateUI and setUserVisibleHint
                // from starting a second one while this page loads.
                radarLoading = true;
                radarWebView = null;
                radarWebView = new WebView(getContext());

                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                radarWebView.setLayoutParams(parms);

                // Removing every child first means only one radar WebView is ever attached to the
                // layout.
                radarAddressLayout.removeAllViews();
                radarAddressLayout.addView(radarWebView);

                WeatherUtils.getRadarUrl(getContext());
                String radarTypeUrl = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();
                String latitude = lat + "";
                String longitude = lng + "";
                // The radar page gets the forecast's coordinates, an overlay name taken from the
                // stored home-screen radar type, and a unit parameter from RadarHelper.
                String url = "http://maps.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude
                        + "&overlay=" + RadarHelper.getOverlayName(radarTypeUrl) + RadarHelper.getMetricParam(getContext(), radarTypeUrl);

                fakeRadarImage.setVisibility(View.VISIBLE);
                // The timeout is armed before loadUrl, so a page that never finishes is still torn
                // down after 15 seconds.
                scheduleRadarTimeout();

                radarWebView.getSettings().setJavaScriptEnabled(true);
                radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                radarWebView.loadUrl(url);

                radarWebView.getSettings().setBuiltInZoomControls(true);
                radarWebView.getSettings().setSupportZoom(true);
                radarWebView.getSettings().setAllowContentAccess(true);

                radarWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        DebugLog.loge(progress + "%");
                    }
                });

                // A page start shows the spinner. A page finish cancels the pending timeout, marks
                // the radar as loaded and hides both the placeholder and the spinner.
                radarWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        radarProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (radarHandler == null)
                            radarHandler = new Handler();
                        radarHandler.removeCallbacks(radarTimeoutTask);

                        radarLoaded = true;
                        radarLoading = false;

                        fakeRadarImage.setVisibility(View.GONE);

                        if (radarProgressBar != null)
                            radarProgressBar.setVisibility(View.GONE);
                    }

                });

            }


        } else
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);

    }

    /**
     * Removing before posting keeps exactly one timeout pending, so each new attempt restarts the
     * 15 seconds.
     */
    private void scheduleRadarTimeout() {
        if (radarHandler == null)
            radarHandler = new Handler();
        radarHandler.removeCallbacks(radarTimeoutTask);
        radarHandler.postDelayed(radarTimeoutTask, 15000);
    }

    /**
     * Builds one bar per day from that day's temperature span. For example, 80 °F and 60 °F in
     * Celsius truncate to 26 and 15, giving a range of 11. An empty or missing daily list draws
     * nothing.
     */
    public void updateDailyBars() {
        if (weatherEntity != null && weatherEntity.getDaily() != null && !weatherEntity.getDaily().getData().isEmpty()) {
            int maxTemp = 0;
            ArrayList<BarChartItem> list = new ArrayList<>();

            for (DataDay data : weatherEntity.getDaily().getData()) {
                double max = data.getTemperatureMax();
                double min = data.getTemperatureMin();

                if (!isFahrenheit()) {
                    max = (int) WeatherUtils.fahrenheitToCelsius(data.getTemperatureMax());
                    min = (int) WeatherUtils.fahrenheitToCelsius(data.getTemperatureMin());
                }

                int range = (int) Math.abs(max - min);

                if (maxTemp < range) maxTemp = range;

                list.add(new BarChartItem(range, (int) min, (int) max));
            }

            // Every bar gets the widest span as its scale, so bar lengths compare across days.
            for (int i = 0; i < list.size(); i++) {
                list.get(i).progressMax = maxTemp;
            }

            setBarChartData(list);

        }
    }

    /**
     * A new adapter is built on each call. From API 24 the list is given 56 dp per day, so 8 days
     * need 448 dp.
     */
    public void setBarChartData(ArrayList<BarChartItem> listData) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), listData);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Each hourly temperature is rounded, after conversion when Celsius is selected, so chart
     * values match the hourly list.
     */
    public void setHourlyTemps(final ArrayList<DataHour> listHourly) {
        ArrayList<Integer> temps = new ArrayList<>();
        for (DataHour data : listHourly) {
            int hourlyTemp = (int) Math.round(data.getTemperature());

            if (!isFahrenheit()) {
                hourlyTemp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperature()));
            }
            temps.add(hourlyTemp);
        }
        initHourlyChart(temps);
    }

    /**
     * The list is sorted as a copy so the caller's hour order, which is the drawing order, is
     * kept. For example, temperatures 12, 18 and 15 give an axis from 7 to 20. The extra 5 below
     * leaves room under the line for the fill.
     */
    private void setChartRange(ArrayList<Integer> listTemps, YAxis yAxis) {
        ArrayList<Integer> copyList = new ArrayList<>(listTemps);
        Collections.sort(copyList);

        if (!copyList.isEmpty()) {
            float max = copyList.get(copyList.size() - 1) + 2;
            float min = copyList.get(0) - 5;

            yAxis.setAxisMaximum(max);
            yAxis.setAxisMinimum(min);
        }
    }

    /**
     * Draws a bare line of temperatures with no axes, legend, touch or zoom. It returns early
     * without a chart view or with an empty list.
     */
    public void initHourlyChart(final ArrayList<Integer> listTemps) {
        Log.d("initChartHourly", listTemps.size() + "");
        if (hourlyChart == null || listTemps.isEmpty()) return;

        updateChartMargins();

        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);

        // In right-to-left layouts the hours are reversed, so the first hour sits at the right
        // under the first cell of the mirrored list.
        if (isRtl()) {
            ArrayList<Integer> copyList = new ArrayList<>();
            for (int i = listTemps.size() - 1; i >= 0; i--) {
                copyList.add(listTemps.get(i));
            }
            setChartData(copyList);
        } else {
            setChartData(listTemps);
        }

        hourlyChart.getLegend().setEnabled(false);


        XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(Color.TRANSPARENT);
        xAxis = hourlyChart.getXAxis();
        xAxis.setEnabled(false);

    }

    /**
     * Sets the axis range, then reuses the chart's first dataset if it has one, keeping its
     * styling. Otherwise it builds and styles a new one. invalidate() redraws in both cases.
     */
    public void setChartData(final ArrayList<Integer> listTemps) {
        final YAxis yAxis = hourlyChart.getAxisLeft();

        setChartRange(listTemps, yAxis);

        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);

        yAxis.setEnabled(false);
        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> yVals = new ArrayList<>();
        for (int i = 0; i < listTemps.size(); i++) {
            // The x value is the hour's position, 0 for the first, so points are evenly spaced one
            // per list cell.
            yVals.add(new Entry(i, listTemps.get(i), null));
        }

        if (hourlyChart.getData() != null && hourlyChart.getData().getDataSetCount() > 0) {
            LineDataSet set = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            set.setValues(yVals);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {

            LineDataSet set = new LineDataSet(yVals, "");

            set.setDrawCircles(false);
            set.setDrawFilled(true);
            set.setColor(Color.parseColor("#ead709"));
            set.setLineWidth(2f);
            set.setValueTextSize(14f);
            set.setValueTextColor(Color.WHITE);
            set.setValueFormatter(new ChartValueFormatter(getContext()));

            // A drawable fill needs API 18 or higher; older devices get a plain white fill.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));

            } else {
                set.setFillColor(Color.WHITE);
            }


            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            dataSets.add(set);

            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        }

        hourlyChart.invalidate();
    }

    /**
     * Shows the first 25 hourly entries. With fewer than 25, get throws, the catch logs it, and
     * the list and chart keep their previous content.
     */
    public void setupHourlyList() {
        try {
            ArrayList<DataHour> listHourly = new ArrayList<>();

            for (int i = 0; i < 25; i++) {
                listHourly.add(hourlyData.get(i));
            }

            hourlyAdapter = new HourlyRainAdapter(getContext(), listHourly, timeOffset, isFahrenheit(), isTimeFormat12h(), this, this);

            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(layoutManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);

            setHourlyTemps(listHourly);


            // From API 24 the list is given 60 dp per hour in 12-hour mode and 50 dp otherwise.
            // For example, 25 hours need 1,500 dp or 1,250 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTimeFormat12h()) {
                    hourRecycler.setMinimumWidth(listHourly.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    hourRecycler.setMinimumWidth(listHourly.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        try {
            HorizontalScrollView sv = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);

            // In right-to-left layouts the scroll view is moved to its right end after 100 ms,
            // once the new content has been laid out and its width is known.
            if (isRtl()) {
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            sv.fullScroll(View.FOCUS_RIGHT);

                        } catch (Exception e) {

                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Compares the current configuration's layout direction, so it follows the locale or the
     * forced direction in use when it is called.
     */
    public boolean isRtl() {
        Configuration config = getContext().getResources().getConfiguration();
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Rebuilds the daily adapter and bar chart from dailyData. From API 24 it gives 56 dp per day
     * to match setBarChartData. Exceptions are logged and leave the list as it was.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);

            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(layoutManager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);

            updateDailyBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        try {
            HorizontalScrollView sv = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);

            if (isRtl()) {
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            sv.fullScroll(View.FOCUS_RIGHT);

                        } catch (Exception e) {

                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Rewrites the temperature texts from the stored fields in the new unit, then rebuilds both
     * lists so their adapters and charts pick up the unit.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTempText.setText("" + Math.round(today.getTemperatureMin()));
            maxTempText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureUnitText.setText("F");
        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
            temperatureUnitText.setText("C");

            // A Celsius value from 1 to 9 gets a leading zero, so 7 shows as "07". Zero and
            // negative values are shown as they are.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10
                    & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }
        }

        setupHourlyList();
        setupDailyList();
    }

    /**
     * The stored unit defaults to 1, hPa. 0 gives mmHg, 2 gives atm and 3 gives mbar, each
     * converted from today's hPa value. Any other value leaves the text unchanged.
     */
    private void updatePressure() {
        int pressure_unit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressure_unit == 0) {
            pressureText.setText(WeatherUtils.hpaToMmHg(today.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressure_unit == 1) {
            pressureText.setText(Math.round(today.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (pressure_unit == 2) {
            pressureText.setText(WeatherUtils.hpaToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (pressure_unit == 3) {
            pressureText.setText(WeatherUtils.hpaToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }
    }

    /**
     * Repeats the pressure, precipitation and wind branches from updateUI against the stored
     * current values, so the new units show without a new request.
     */
    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        updatePressure();
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMillimeter(currently.getPrecipIntensity())) + " "
                    + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity())
                    + getContext().getString(R.string.inch_str));
        }

        int wind_speed_unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);

        if (wind_speed_unit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " "
                    + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_km));
        } else if (wind_speed_unit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " "
                    + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_mpers)));
            windSpeedTopText.setText(String.valueOf(Math.round(WeatherUtils.mphToMetersPerSecond(currently.getWindSpeed()))
                    + " " + getContext().getString(R.string.distance_mpers)));
        }

    }

    /**
     * timezone is set only by updateUI, so nothing happens before the first forecast. Afterwards
     * it reformats sunrise, sunset and the clock and rebuilds the hourly list, whose cells depend
     * on the time format.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {

            if (!isTimeFormat12h()) {
                sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }

            updateTime();

            setupHourlyList();
        }
    }

    @Override
    public void onError(RequestType type, int errorCode, String message) {
        WeatherUtils.hideProgressDialog();
        refreshLayout.setRefreshing(false);

        Log.e(this.getClass().getSimpleName(), "onError: " + address.getFormatted_address());

        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setRequesting(false);
            activity.setRefreshEnabled(true);

            // Error code -101 keeps the current background. Any other weather error switches to
            // the default background.
            if (errorCode != -101)
                activity.setBackgroundImage(R.drawable.bg1);

            refreshLayout.setRefreshing(false);

            // Only a non-empty message produces a toast.
            if (!message.isEmpty()) {
                showToast(message);
            }
        }


        super.onError(type, errorCode, message);
    }

    /**
     * A transport-level failure always gets the default background and stops the spinner.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        activity.setBackgroundImage(R.drawable.bg1);
        refreshLayout.setRefreshing(false);
    }

    /**
     * "More" links open the full daily or hourly lists only when there is data; otherwise the
     * break leaves the page unchanged. Each of the four radar views opens the radar screen when
     * the context is MainActivity.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.llMoreDay:
                if (dailyData.size() == 0) break;

                activity.dailyFragment = new DailyForecastFragment();

                Bundle dayBundle = new Bundle();
                dayBundle.putSerializable("KEY_DAY", dailyData);
                dayBundle.putString("KEY_TIMEZONE", timezone);
                dayBundle.putInt("KEY_OFFSET", timeOffset);
                dayBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                activity.dailyFragment.setArguments(dayBundle);
                // The navigation drawer is locked closed while a detail screen is shown.
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                activity.replaceFragment(activity.dailyFragment, true);
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() == 0) break;

                activity.hourlyFragment = new HourlyForecastFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_HOURLY", hourlyData);
                bundle.putString("KEY_TIMEZONE", timezone);
                bundle.putInt("KEY_OFFSET", timeOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                activity.hourlyFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                activity.replaceFragment(activity.hourlyFragment, true);
                break;
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Row taps from the adapters open the same full lists as the "More" links. Unlike those links,
     * they are not checked for an empty list.
     */
    @Override
    public void onItemClick(View view, boolean isLongClick) {
        switch (view.getId()) {
            case R.id.ll_day:

                activity.dailyFragment = new DailyForecastFragment();

                Bundle dayBundle = new Bundle();
                dayBundle.putSerializable("KEY_DAY", dailyData);
                dayBundle.putString("KEY_TIMEZONE", timezone);
                dayBundle.putInt("KEY_OFFSET", timeOffset);
                dayBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                activity.dailyFragment.setArguments(dayBundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                activity.replaceFragment(activity.dailyFragment, true);
                break;
            case R.id.ll_hour:
                activity.hourlyFragment = new HourlyForecastFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_HOURLY", hourlyData);
                bundle.putString("KEY_TIMEZONE", timezone);
                bundle.putInt("KEY_OFFSET", timeOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());

                activity.hourlyFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                activity.replaceFragment(activity.hourlyFragment, true);
                break;
        }
    }

    /**
     * A tapped day opens its hour-by-hour detail using that day's start time. Any failure, such as
     * missing geometry or a position past the list, is logged and nothing opens.
     */
    @Override
    public void onItemClick(View view, int position, boolean isLongClick) {

        switch (view.getId()) {
            case R.id.rl_day_of_week:

                try {
                    if (weatherEntity == null) break;

                    String addressName = address.getFormatted_address();
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();

                    long time = weatherEntity.getDaily().getData().get(position).getTime();

                    activity.dayDetailFragment = HourlyWeatherFragment.newInstance(addressName, timezone, latitude, longitude, time);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    activity.replaceFragment(activity.dayDetailFragment, true);
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
                break;
        }
    }

    /**
     * Touching an hour or day row stops the activity's ViewPager from taking the gesture, so the
     * horizontal lists scroll instead of the pages switching.
     */
    @Override
    public void onItemTouch(View view, int position) {
        switch (view.getId()) {
            case R.id.ll_day:
                activity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_hour:
                activity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    /**
     * The WebView is torn down only while an attempt is loading or loaded. After a timeout the
     * field is already null. Clearing both flags keeps a late callback from treating the radar as
     * live.
     */
    @Override
    public void onDestroy() {
        try {
            if (radarWebView != null && (radarLoading || radarLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            isDestroyed = true;
            radarLoading = false;
            radarLoaded = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Shows the device clock shifted by timeOffset, not the forecast time. For example, 12-hour
     * mode gives "07:15 PM" with dots removed and the marker upper-cased. Formatting errors leave
     * the previous text.
     */
    @Override
    public void updateTime() {

        try {
            if (!isTimeFormat12h()) {
                currentTimeTopText.setText(TimeFormatter.formatTimeWithOffset(timeOffset, "HH:mm"));
            } else {
                String amPmText = TimeFormatter.formatTimeWithOffset(timeOffset, "a").replaceAll("\\.", "");
                currentTimeTopText.setText(TimeFormatter.formatTimeWithOffset(timeOffset, "hh:mm") + " " + amPmText.toUpperCase());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Falls back to the default background when there is no icon yet.
     */
    public void updateBackground() {
        if (activity != null && currently != null && currently.getIcon() != null) {
            activity.setBackgroundImage(WeatherUtils.getBackgroundResource(currently.getIcon()));
        } else if (activity != null) {
            activity.setBackgroundImage(R.drawable.bg1);
        }
    }

    private boolean visibilityHandled = false;

    /**
     * The pager reports visibility here. A visible, resumed page starts the radar under the same
     * conditions as updateUI. A page that becomes visible before it is resumed only records that,
     * and leaving view clears the flags.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed()) {
            resumedVisible = true;
            radarShowing = false;
            visibilityHandled = true;
            if (pageIndex < 4) {
                if (!radarLoaded && !radarLoading) {
                    try {
                        if (!radarDisabled)
                            showRadarMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (isVisibleToUser) {
            resumedVisible = false;
            radarShowing = true;
            visibilityHandled = true;
        } else if (!isVisibleToUser && visibilityHandled) {
            radarShowing = false;
            resumedVisible = false;
        }

    }

    /**
     * Whether a forecast is for this page's address: a forecast repeats the coordinates it was
     * asked for. Without coordinates on either side it counts as this page's.
     */
    private boolean isForShownAddress(WeatherEntity entity) {
        // Coordinates are compared as exact doubles. For example, a reply repeating "48.85"
        // matches a stored 48.85, while a reply rounded differently does not.
        try {
            return Double.parseDouble(entity.getLatitude()) == address.getGeometry().getLocation().getLat()
                    && Double.parseDouble(entity.getLongitude()) == address.getGeometry().getLocation().getLng();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Parses and stores a network reply off the main thread, then shows it on the main thread.
     * Cancelling it before it finishes drops the reply's display.
     */
    private class SaveWeatherTask extends AsyncTask<String, Void, Boolean> {

        /**
         * The response text passed in from onSuccess.
         */
        private String responseBody;
        private WeatherEntity entity = null;

        SaveWeatherTask(String responseBody) {
            this.responseBody = responseBody;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return saveInBackground(strings);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            handleResult(aBoolean);
        }

        protected Boolean saveInBackground(String... params) {
            entity = WeatherUtils.parseWeatherEntity(responseBody);
            // A reply that arrives after the page moved to another address is the old address's:
            // it is neither stored under the new address nor shown.
            if (entity != null && !isForShownAddress(entity))
                entity = null;
            if (entity != null) {
                // The page's name and the save time are stamped on the forecast. LoadWeatherTask
                // and AddressWeatherTask judge freshness from that time.
                entity.setAddressFormatted(HomeFragment.this.address.getFormatted_address());
                entity.setUpdatedTime(System.currentTimeMillis());
                if (HomeFragment.this.address != null) {
                    try {
                        String lat_lng = HomeFragment.this.address.getGeometry().getLocation().getLat() + "," + HomeFragment.this.address.getGeometry().getLocation().getLng();
                        // Saved under the same "lat,lng" key the two read tasks use. A failed save
                        // is only printed and the forecast is still shown.
                        ApplicationModules.getInstants().saveWeatherData(getContext(), lat_lng, entity);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Widgets are refreshed only when a forecast was kept, after it has been stored.
                WeatherUtils.refreshWidgets(getContext());
            }

            // Returns true whether or not a forecast was kept; handleResult decides from entity,
            // not from this value.
            return true;
        }

        /**
         * Runs on the main thread. It shows the kept forecast, then stops the spinner and
         * re-enables refresh in every case.
         */
        protected void handleResult(Boolean saveSuccess) {
            if (entity != null) {
                updateUI(entity);
            }

            refreshLayout.setRefreshing(false);
            activity.setRefreshEnabled(true);
        }

    }

    /**
     * Reads the stored forecast for the coordinates off the main thread. On the main thread it
     * either uses the stored copy or asks the network for a new one.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String coordinates;
        private Context context;
        double longitude;
        double latitude;

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadInBackground(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            handleResult(weatherEntity);
        }

        public LoadWeatherTask(Context context, String coordinates, double longitude, double latitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        protected WeatherEntity loadInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, coordinates);
        }

        /**
         * A stored copy younger than 15 minutes (900,000 ms) is enough, and it is shown only if
         * the page has no forecast yet. An older or missing copy triggers a network request when
         * online; offline, the default background and a toast are shown.
         */
        protected void handleResult(WeatherEntity entity) {
            if (entity != null
                    && (System.currentTimeMillis() - entity.getUpdatedTime() < 15 * 60 * 1000)) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(entity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                if (weatherEntity == null)
                    updateUI(entity);

                refreshLayout.setRefreshing(false);
                activity.setRefreshEnabled(true);
            } else {
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showProgressDialog(context, context.getString(R.string.alert_loading_data));

                    weatherRequest.getWeatherData(latitude, longitude, 0L);
                } else {
                    activity.setBackgroundImage(R.drawable.bg1);
                    refreshLayout.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }

    /**
     * Reads the stored forecast when the page switches address. It always sets the background from
     * a stored copy, then either shows it or falls back to fetchWeather.
     */
    private class AddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String coordinates;
        private Context context;

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return loadInBackground(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            handleResult(weatherEntity);
        }

        public AddressWeatherTask(Context context, String coordinates) {
            this.context = context;
            this.coordinates = coordinates;
        }

        protected WeatherEntity loadInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), coordinates);
        }

        protected void handleResult(WeatherEntity entity) {
            if (entity != null) {
                activity.setBackgroundImage(WeatherUtils.getBackgroundResource(entity.getCurrently().getIcon()));
                // The threshold here is 30 minutes (1,800,000 ms). For example, a copy saved 40
                // minutes ago (2,400,000 ms) goes to fetchWeather, whose 15-minute check then
                // requests the network. A copy between 15 and 30 minutes old is shown directly
                // from this task.
                if (System.currentTimeMillis() - entity.getUpdatedTime() > 30 * 60 * 1000) {
                    HomeFragment.this.fetchWeather();
                } else {
                    HomeFragment.this.updateUI(entity);
                }
            } else {
                HomeFragment.this.fetchWeather();
            }
        }
    }

}

/*
 * Shows the hourly forecast for one place, whose name, timezone, coordinates and time are passed
 * in through newInstance's argument bundle. onCreate reads those arguments and creates the loader,
 * and onCreateView inflates the layout only when a name is present, then wires the views and calls
 * loadWeather. loadWeather binds a cached entity for the time if one exists; otherwise it requests
 * one over the network, and onSuccess parses, binds and caches the reply. bindWeather fills the
 * hourly list and adds a header holding a horizontal hour strip and a line chart. The chart plots
 * temperatures shifted so that the lowest one sits at zero.
 */
package com.rennevia.widgets.weather.forecast.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.MainActivity;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.adapters.HourStripAdapter;
import com.rennevia.widgets.weather.forecast.adapters.HourlyListAdapter;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.RequestType;
import com.rennevia.widgets.weather.forecast.network.WeatherDataLoader;
import com.rennevia.widgets.weather.forecast.utils.AdManager;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyWeatherFragment extends BaseWeatherFragment {

    private ListView listView;
    private LinearLayout bannerLayout;

    /**
     * Filled from the arguments in onCreate; timeZone is later replaced by the timezone of the
     * bound entity.
     */
    private String addressName, timeZone;
    private double latitude, longitude;
    /**
     * Treated as seconds: bindWeather multiplies it by 1000 before formatting, and it is also the
     * cache key passed to getHourlyWeatherData.
     */
    private long time;
    private HourlyListAdapter hourlyListAdapter;
    private Toolbar toolbar;
    private TextView addressText, timeText;

    /**
     * hourlyData is this fragment's own list, which the list adapter and the chart read;
     * setHourlyData refills it in place.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    /**
     * Holds the entity's hourly list itself, not a copy.
     */
    private ArrayList<DataHour> hourlyDataAll = new ArrayList<>();
    private HourStripAdapter hourlyRecyclerAdapter;


    private View rootView;
    private WeatherDataLoader weatherRequest;
    private View progressBar;
    private RelativeLayout backgroundLayout;
    /**
     * The entity's UTC offset in milliseconds, passed to the formatter, list adapter and hour
     * strip; it stays 0 until an offset parses.
     */
    private int offsetMillis = 0;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Ensures the header time text is written only on the first bind.
     */
    private boolean hasSetTime = false;

    /**
     * @return A new instance of fragment HourlyWeatherFragment.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double lat, double lon,
                                                    long time) {

        // The keys used here must match the ones onCreate reads back.
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", lat);
        args.putDouble("longitude", lon);
        args.putLong("time", time);

        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without an address_name argument every field stays unset, and onCreateView then falls
        // through to the base implementation.
        if (bundle != null && bundle.containsKey("address_name")) {
            addressName = bundle.getString("address_name");
            timeZone = bundle.getString("timeZone");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");
            // Only created here, so loadWeather is reached only when this branch ran, because
            // onCreateView checks addressName first.
            weatherRequest = new WeatherDataLoader(this);

            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.relHourly);

            // The auto-change preference defaults to true when it was never stored; a background
            // resource id of 0 means the activity has none to apply.
            if (getActivity() != null && preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true)) {
                if (((MainActivity) getActivity()).getBackgroundRes() != 0)
                    backgroundLayout.setBackgroundResource(((MainActivity) getActivity()).getBackgroundRes());
            }


            // initViews must run before loadWeather, which shows or hides progressBar and may bind
            // into the views found here.
            initViews();
            loadWeather();
            return rootView;
        } else
            return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerLayout = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        // Places the shared banner ad view into the bottom container.
        setBanner();
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // The time line first shows the hourly title; bindWeather replaces it with the formatted
        // date once data arrives.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadWeather() {
        // A cached entity for this time is bound at once with no network call.
        WeatherEntity w = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), time);
        if (w != null) {
            progressBar.setVisibility(View.GONE);
            bindWeather(w);
        } else {
            // When offline, the user gets a toast and the spinner is hidden, so the screen stays
            // empty with no request made.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The spinner stays visible until onSuccess or onError hides it.
                weatherRequest.requestHourlyWeather(latitude, longitude, time);
            }
        }
    }

    public void setBanner() {
        AdManager.showAdInView(bannerLayout, WeatherAdHolder.bannerAdView);
    }


    private void setHourlyData(List<DataHour> lstHourly) {
        // A null list leaves the previous hours in place; otherwise the contents are replaced in
        // the same list object that the adapter holds.
        if (lstHourly != null) {
            hourlyData.clear();
            hourlyData.addAll(lstHourly);
        }
    }

    public void bindWeather(WeatherEntity weatherEntity) {

        if (weatherEntity != null) {
            try {
                // The offset is in hours and may be fractional, e.g. "-5.5" gives -5.5 * 60 * 60 *
                // 1000 = -19,800,000 ms; a string that does not parse keeps the previous value.
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }
            if (!hasSetTime) {
                timeText.setText(TimeFormatter.formatDateTime(this.time * 1000, offsetMillis, getContext()));
                hasSetTime = true;
            }
            hourlyDataAll = weatherEntity.getHourly().getData();
            setHourlyData(weatherEntity.getHourly().getData());

            timeZone = weatherEntity.getTimezone();

            // The unit and time-format flags are read from preferences now, so a later setting
            // change does not reach this adapter.
            hourlyListAdapter = new HourlyListAdapter(getActivity(), hourlyData, weatherEntity.getTimezone(),
                    offsetMillis,
                    isFahrenheit(),
                    isKmDistance(),
                    isTimeFormat12h());
            listView.setAdapter(hourlyListAdapter);


            // The header is inflated with no parent and added to the list after the adapter is
            // set, so the strip and chart scroll with the rows.
            View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_line_chart_hourly, null, false);
            listView.addHeaderView(header);
            RecyclerView recyclerView = (RecyclerView) header.findViewById(R.id.rvHour);
            LineChart lineChart = (LineChart) header.findViewById(R.id.chart_hour);
            LinearLayout wrapperView = (LinearLayout) header.findViewById(R.id.chart_hour_wrapper);

            ArrayList<DataHour> data = new ArrayList<>();
            // Copies at most the first 24 hours, e.g. 48 hours yield 24 and 10 hours yield 10.
            for (int i = 0; i < Math.min(24, hourlyData.size()); i++) {
                data.add(hourlyData.get(i));
            }

            // The chart and strip receive the full hourlyData, not the list of up to 24 built above.
            // The chart needs at least one hour.
            if (!hourlyData.isEmpty())
                setupCharts(getActivity(), lineChart, wrapperView, recyclerView, hourlyData, offsetMillis, isFahrenheit(), isTimeFormat12h());

            hourlyListAdapter.notifyDataSetChanged();
            // With no hours the list is hidden and the activity captured at construction shows the
            // search-location background.
            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                activity.setBackgroundImage(R.drawable.bg_search_location);
            } else
                listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String body, String tag) {
        // The base implementation is empty; the spinner is hidden for every request type, not only
        // hourly ones.
        super.onSuccess(requestType, body, tag);
        progressBar.setVisibility(View.GONE);
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Marks the loader as idle once the hourly reply is handled.
            weatherRequest.setRequesting(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(body);
            if (weatherEntity != null) {
                try {
                    // A reply without a current block is neither bound nor cached; tag is passed
                    // on as the key for saving.
                    if (weatherEntity.getCurrently() != null) {
                        bindWeather(weatherEntity);
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), tag, weatherEntity);
                    }
                } catch (Exception e) {
                    // Failures while binding or saving are only logged, so a bad reply leaves
                    // whatever was already shown.
                    DebugLog.loge(e);
                }
            }

        }

    }

    @Override
    public void onError(RequestType requestType, int statusCode, String message) {
        super.onError(requestType, statusCode, message);
        // Errors only hide the spinner; no message is shown and nothing is retried.
        progressBar.setVisibility(View.GONE);
    }

    // ==============  Chart Create ==================================================================


    //Setup Charts for HourlyWeatherFragment
    private void setupCharts(Activity context, LineChart lineChart, LinearLayout wrapperView, RecyclerView hourRecycler,
                             ArrayList<DataHour> hourlyData, int offsetMillis, boolean isFahrenheit, boolean is12HourFormat) {
        // The strip gets its adapter before setupChart, because configureChart measures the
        // strip's width to size the chart.
        setupRecycler(context, hourRecycler, hourlyData, offsetMillis, isFahrenheit, is12HourFormat);
        setupChart(context, lineChart, hourRecycler, wrapperView, hourlyData, isFahrenheit);
    }

    //Setup Recycler
    private void setupRecycler(Context context, RecyclerView recycler, ArrayList<DataHour> hourlyData,
                               int offsetMillis, boolean isFahrenheit, boolean is12HourFormat) {

        // The strip uses the same offset, unit and time-format flags as the list.
        hourlyRecyclerAdapter = new HourStripAdapter(context, hourlyData, offsetMillis, isFahrenheit, is12HourFormat, null, null, true);
        // A horizontal layout makes the strip scroll sideways, one item per hour.
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(hourlyRecyclerAdapter);
        hourlyRecyclerAdapter.notifyDataSetChanged();
    }


    //Setup Chart
    private void setupChart(final Activity context, LineChart chart, final RecyclerView recycler,
                            LinearLayout wrapperView, ArrayList<DataHour> hourlyData, boolean isFahrenheit) {

        // Both arrays have one slot per hour; the caller has already checked that the list is not
        // empty, which minOf needs.
        float[] temperatures = new float[hourlyData.size()];
        float[] baseline = new float[hourlyData.size()];
        if (isFahrenheit) {
            for (int i = 0; i < hourlyData.size(); i++) {
                // In Fahrenheit mode the stored temperature is only rounded, e.g. 68.4, 73.6 and
                // 64.2 become 68, 74 and 64.
                temperatures[i] = Math.round(hourlyData.get(i).getTemperature());
            }

            for (int i = 0; i < temperatures.length; i++) {
                // Every baseline slot gets the same lowest rounded temperature, e.g. 64 for each
                // of the three hours above.
                baseline[i] = minOf(temperatures);
            }

        } else {


            for (int i = 0; i < hourlyData.size(); i++) {
                // In Celsius mode each stored value goes through fahrenheitToCelsius before
                // rounding, so the source temperatures are in Fahrenheit.
                temperatures[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.get(i).getTemperature()));
            }

            for (int i = 0; i < temperatures.length; i++) {
                baseline[i] = minOf(temperatures);
            }

        }
        // The chart is shown only after it has been configured and filled.
        configureChart(context, chart, recycler, wrapperView, temperatures, baseline);
        chart.setVisibility(View.VISIBLE);
    }

    /**
     * Method to set the parameters of the chart
     *
     * @param context       object of Activity to set properties of Chart
     * @param lineChart     object of LineChart to configure
     * @param recycler      hour strip whose width sizes the chart
     * @param wrapperView   layout around the chart that gets padded
     * @param temperatures  hourly temperatures to plot
     * @param baseline      baseline values (the lowest temperature for every hour)
     */
    private void configureChart(final Activity context, LineChart lineChart,
                                RecyclerView recycler, LinearLayout wrapperView, float[] temperatures, float[] baseline) {
        // No description text should be displayed on the chart
        lineChart.getDescription().setEnabled(false);

        // enable touch gestures
        lineChart.setTouchEnabled(true);

        // set the drag deceleration friction
        lineChart.setDragDecelerationFrictionCoef(0.9f);

        // enable dragging of the chart
        lineChart.setDragEnabled(true);

        // enable scaling
        lineChart.setScaleEnabled(true);

        // disable background grid
        lineChart.setDrawGridBackground(false);

        // enable highlighting of the chart on drag
        lineChart.setHighlightPerDragEnabled(true);


        // enable pinch zoom to avoid scaling x and y axis separately
        lineChart.setPinchZoom(true);


        // get the legend
        Legend l = lineChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.CIRCLE);
        // The legend is styled but then disabled, so these settings have no visible effect while
        // it stays off.
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setEnabled(false);

        XAxis xAxis;
        {   // // X-Axis Style // //
            xAxis = lineChart.getXAxis();

            xAxis.setTextSize(11f);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setDrawGridLines(true);
            xAxis.setDrawAxisLine(true);
            // The X axis is hidden; points are placed by hour index from updateChartData.
            xAxis.setEnabled(false);
        }

        YAxis left = null;
        {   // // Y-Axis Style // //
            left = lineChart.getAxisLeft();

            // The left axis is hidden, but its range still scales both data sets, since
            // updateChartData binds them to the left axis.
            left.setTextColor(ColorTemplate.getHoloBlue());

            // axis range
            left.setAxisMaximum(maxOf(subtractFrom(temperatures, maxOf(baseline))) + 1);
            // Together with the call above, the left axis spans one unit beyond the shifted data.
            // For temperatures {20, 23, 18} and baseline 18, the shifted temperatures are
            // {2, 5, 0}, so the range is -1 to 6 with the baseline at 0.
            left.setAxisMinimum(minOf(subtractFrom(baseline, maxOf(baseline))) - 1);
            left.setDrawGridLines(false);
            left.setGranularityEnabled(true);
            left.setEnabled(false);
        }
        YAxis right = null;

        {   // // Y-Axis Style // //
            right = lineChart.getAxisRight();

            right.setTextColor(Color.RED);
            // The right axis is given a fixed range of -10 to 50 and then hidden.
            right.setAxisMaximum(50f);
            right.setAxisMinimum(-10f);
            right.setDrawGridLines(false);
            right.setDrawZeroLine(false);
            right.setGranularityEnabled(false);
            right.setEnabled(false);
        }


        // One hour item is inflated only to measure its natural width, which lines the chart up
        // with the strip.
        View view = inflateView(context, R.layout.item_hour_view);
        int padding = 0;
        try {
            // If the dimension lookup fails, the padding stays 0.
            padding = (int) context.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With item width 120, padding 30 and strip width 2880, the wrapper gets 30 on the left
        // and 60 on the right, and the chart's minimum width is 2880 - 120 + 60 = 2820.
        wrapperView.setPadding((measureWidth(view) / 2) - padding, 0, measureWidth(view) / 2, 0);
        lineChart.setMinimumWidth(measureWidth(recycler) - measureWidth(view) + (2 * padding));
        try {
            // A failed lookup leaves the chart's default minimum height in place.
            int minHeight = (int) context.getResources().getDimension(R.dimen._60sdp);
            lineChart.setMinimumHeight(minHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }


        lineChart.setDrawBorders(false);

        // restrict zooming and scaling
        lineChart.setPinchZoom(false);
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setScaleEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setScaleXEnabled(false);

        lineChart.invalidate();

        // The data is attached last, after the axis ranges and sizes are set.
        setChartData(context, lineChart, temperatures, baseline);
    }

    /**
     * Starts from the first element, so an empty array throws ArrayIndexOutOfBoundsException; for
     * {2, 5, 0} it returns 5.
     */
    private float maxOf(float[] floats) {
        float m = floats[0];
        for (int i = 0; i < floats.length; i++) {
            if (floats[i] >= m) {
                m = floats[i];
            }
        }
        return m;
    }

    /**
     * Same scan as maxOf but keeps the smallest value, e.g. 0 for {2, 5, 0}.
     */
    private float minOf(float[] floats) {
        float m = floats[0];
        for (int i = 0; i < floats.length; i++) {
            if (floats[i] <= m) {
                m = floats[i];
            }
        }
        return m;
    }

    /**
     * Returns a new array with the same value taken from each element; the input array is left
     * unchanged.
     */
    private float[] subtractFrom(float[] values, float max) {
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] - max;
        }
        return result;
    }

    /**
     * Generates a {@link LineData} object and sets it to the chart
     * @param context       object of Activity to set properties of chart
     * @param chart         object of LineChart to show the temperatures
     * @param temperatures  hourly temperatures to plot
     * @param baseline      baseline values (the lowest temperature for every hour)
     */
    private void setChartData(Context context, LineChart chart, float[] temperatures, float[] baseline) {
        // Runs first so that chart.getData() below is not null.
        updateChartData(context, chart, temperatures, baseline);

        // Highlighting is turned off for the whole data object, and every set is drawn as straight
        // segments with a fill below.
        chart.getData().setHighlightEnabled(false);
        for (ILineDataSet entry : chart.getData().getDataSets()) {
            LineDataSet set = (LineDataSet) entry;
            set.setMode(LineDataSet.Mode.LINEAR);
            set.setDrawFilled(true);
        }
    }

    /**
     * Fills the chart with the temperature line and the baseline, shifted below the highest baseline value
     * @param context   object of Activity to set properties of chart
     * @param chart     object of LineChart to show the temperatures
     * @param temperatures hourly temperatures to plot
     * @param baseline  baseline values (the lowest temperature for every hour)
     */
    private void updateChartData(Context context, LineChart chart, float[] temperatures, float[] baseline) {
        ArrayList<Entry> values = new ArrayList<>();
        // The baseline holds one repeated value, so subtracting its maximum gives all zeros, e.g.
        // {64, 64, 64} becomes {0, 0, 0}.
        float[] shiftedData1 = subtractFrom(baseline, maxOf(baseline));
        // Temperatures are shifted by the same amount, e.g. {68, 74, 64} becomes {4, 10, 0}, so
        // the lowest hour sits on the baseline.
        float[] shiftedData = subtractFrom(temperatures, maxOf(baseline));
        // The maps take a shifted value back to the original temperature so labels show real
        // degrees; the keys are boxed Floats, and equal shifted values always map to the same
        // original.
        Map map = new HashMap();
        Map map1 = new HashMap();
        // shifted values are mapped back to the original ones for the value labels
        for (int i = 0; i < shiftedData1.length; i++) {
            map.put(shiftedData1[i], baseline[i]);
            values.add(new Entry(i, shiftedData1[i]));
        }
        ArrayList<Entry> values1 = new ArrayList<>();
        for (int i = 0; i < shiftedData.length; i++) {
            // For the example above, 10 maps to 74, so that point is labelled 74°.
            map1.put(shiftedData[i], temperatures[i]);
            values1.add(new Entry(i, shiftedData[i]));
        }

        // When the chart already holds data, the first two sets get new values in place and both
        // the data and the chart are notified, instead of new sets being built.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = ((LineDataSet) chart.getData().getDataSetByIndex(0));
            LineDataSet set2 = ((LineDataSet) chart.getData().getDataSetByIndex(1));
            set1.setValues(values);
            set2.setValues(values1);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(values, "DataSet 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(ColorTemplate.getHoloBlue());
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setFillAlpha(65);
            set1.setFillColor(ColorTemplate.getHoloBlue());
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);
            set1.setDrawCircles(false);
            set1.setDrawValues(false);
            set1.setDrawIcons(false);
            final Map finalMap = map;
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // A value with no matching key makes the cast fail, and the catch returns
                        // an empty label instead of crashing the draw.
                        return ((Float) finalMap.get(value)).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });


            // The second set is the temperature line; it keeps value drawing on, so its points
            // carry degree labels from map1.
            LineDataSet set2 = new LineDataSet(values1, "DataSet 2");
            set2.setAxisDependency(YAxis.AxisDependency.LEFT);
            set2.setColor(Color.YELLOW);
            set2.setCircleColor(Color.WHITE);
            set2.setLineWidth(0.5f);
            set2.setCircleRadius(3f);
            set2.setFillAlpha(65);
            set2.setFillColor(ColorTemplate.getHoloBlue());
            set2.setDrawCircleHole(false);
            set2.setHighLightColor(Color.rgb(244, 117, 117));
            final Map finalMap1 = map1;
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    try {
                        // Looks up the exact float drawn for this point, e.g. 10.0 gives 74 and
                        // the label "74°".
                        return ((Float) finalMap1.get(value)).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            });
            // create a data object with the data sets
            LineData data2 = new LineData(set1, set2);
            data2.setValueTextColor(Color.WHITE);
            // The 6dp label size is converted to pixels before being passed to the chart.
            data2.setValueTextSize(UtilsLib.convertDPtoPixel(context, 6));
            // set data
            chart.setData(data2);
        }
    }

    private View inflateView(Context context, int layout) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so only the layout's own content decides its size when
        // measured.
        return inflater.inflate(layout, null);
    }

    private int measureWidth(View childView) {
        // Measures with no size limit, so getMeasuredWidth returns the view's natural width and
        // not one fitted to the screen.
        childView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return childView.getMeasuredWidth();
    }

}// =========================== end class HourlyWeatherFragment ============================

/*
 * Fills a ListView with detailed weather rows, one per DataDay, using the
 * item_list_details_wethear layout with a DetailViewHolder kept in each row's tag. getView reuses
 * a passed-in row when there is one and resets the visibility of its parts. It then writes
 * temperatures, wind, precipitation, cloud cover, humidity, pressure, date and time into the row.
 * Temperatures are converted from Fahrenheit only when isFahrenheit is false. The wind speed,
 * precipitation and pressure units are read from PreferenceHelper on every call, so a changed
 * setting shows on the next redraw. The rain and snow labels come from static fields on
 * HomeFragment.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.fragments.HomeFragment;
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyDetailsAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Held by reference; getCount and getItem read it directly.
     */
    private ArrayList<DataDay> days;
    private String timeZone = "";
    private int offsetMillis = 0;
    private boolean isFahrenheit;
    private boolean showDetails;
    /**
     * Decides whether the wind chill line is visible in every row.
     */
    private boolean showWindChill;

    /**
     * timeZone goes to WeatherUtils.formatDate for the date line. offsetMillis goes to
     * TimeFormatter for the hour line.
     */
    public HourlyDetailsAdapter(Activity activity, ArrayList<DataDay> days, String timeZone, int offsetMillis,
                                boolean isFahrenheit, boolean showDetails, boolean showWindChill) {
        this.activity = activity;
        this.days = days;
        this.timeZone = timeZone;
        this.offsetMillis = offsetMillis;
        this.isFahrenheit = isFahrenheit;
        this.showDetails = showDetails;
        this.showWindChill = showWindChill;
    }


    @Override
    public int getCount() {
        return this.days.size();
    }

    @Override
    public Object getItem(int position) {
        return this.days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    /**
     * Lint's concatenated-text warning is suppressed because labels and values are joined with +
     * throughout.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View v, ViewGroup parent) {
        View vi = v;

        DetailViewHolder holder;
        // A null convertView means a fresh row: it is inflated without a parent, its views are
        // looked up once and the holder is stored as the tag. Otherwise the holder comes back from
        // the tag, so every reused row must have been tagged by this branch.
        if (v == null) {
            holder = new DetailViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.item_list_details_wethear, null);

            holder.timeHourText = (TextView) vi.findViewById(R.id.tvTimeHour);
            holder.dateText = (TextView) vi.findViewById(R.id.tvDateHourly);
            holder.humidityText = (TextView) vi.findViewById(R.id.tvHumidity);
            holder.precipitationText = (TextView) vi.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = (TextView) vi.findViewById(R.id.tvWidSpeed);
            holder.precipProbabilityText = (TextView) vi.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexText = (TextView) vi.findViewById(R.id.tvUvIndex);
            holder.windChillText = (TextView) vi.findViewById(R.id.tvWillChill);
            holder.dewPointText = (TextView) vi.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = (TextView) vi.findViewById(R.id.tvCloudCover);
            holder.pressureText = (TextView) vi.findViewById(R.id.tvPressure);
            holder.weatherIcon = (ImageView) vi.findViewById(R.id.ivWeather);
            holder.temperatureText = (TextView) vi.findViewById(R.id.tvTemperature);
            holder.minTempText = (TextView) vi.findViewById(R.id.tvMinTemperature);
            holder.maxTempText = (TextView) vi.findViewById(R.id.tvMaxTemperature);
            holder.windDirectionText = (TextView) vi.findViewById(R.id.tvWindDrect);
            holder.dayText = (TextView) vi.findViewById(R.id.tvDay);
            holder.typeTemperatureText = (TextView) vi.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = (LinearLayout) vi.findViewById(R.id.llTemperature);
            holder.minMaxTemperatureLayout = (LinearLayout) vi.findViewById(R.id.llMinMaxTemperature);
            holder.blurView = vi.findViewById(R.id.img_blur);

            vi.setTag(holder);
        } else {
            holder = (DetailViewHolder) vi.getTag();
            Log.d("holder", "" + vi.getTag());
        }

        // These visibility settings are repeated on each call because a reused row may have been
        // changed before. The blur overlay and the single temperature stay hidden, and the min/max
        // layout is shown.
        holder.blurView.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);
        final DataDay daysDetails = (DataDay) getItem(position);

        holder.dayText.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);
        holder.windChillText.setVisibility(showWindChill ? View.VISIBLE : View.GONE);

        // The wind chill line uses the apparent maximum temperature. Raw values are shown in
        // Fahrenheit mode. Otherwise each value passes through fahrenheitToCelsius before rounding.
        if (isFahrenheit) {

            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill)
                    + " " + String.valueOf(Math.round(daysDetails.getApparentTemperatureMax())));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(daysDetails.getDewPoint())));
            holder.maxTempText.setText(String.valueOf(Math.round(daysDetails.getTemperatureMax())));
            holder.minTempText.setText(String.valueOf(Math.round(daysDetails.getTemperatureMin())));
        } else {

            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill)
                    + " " + String
                    .valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daysDetails.getApparentTemperatureMax()))));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daysDetails.getDewPoint()))));
            holder.maxTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daysDetails.getTemperatureMax()))));
            holder.minTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daysDetails.getTemperatureMin()))));
        }

        // Wind speed is stored in mph. Unit 0, also the default, converts to km/h; unit 1 shows
        // the rounded raw value as mi/h; any other value converts to metres per second.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit",
                activity, 0);

        if (windSpeedUnit == 0) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " +
                    Math.round(WeatherUtils.mphToKmh(daysDetails.getWindSpeed())) + " " +
                    activity.getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " +
                    Math.round(daysDetails.getWindSpeed()) + " " + "mi/h");
        } else {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " +
                    Math.round(WeatherUtils.mphToMetersPerSecond(daysDetails.getWindSpeed())) + " " +
                    activity.getString(R.string.distance_mpers));
        }

        // Precipitation intensity is stored in inches. Unit 0, the default, converts to
        // millimetres and prints up to six decimals with no trailing zeros, so 2.0 prints as 2.
        // Any other unit prints inches with exactly four decimals in the default locale's format,
        // so 0.1 becomes 0.1000.
        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);

        if (precipUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " +
                    df.format(WeatherUtils.inchToMillimeter(daysDetails.getPrecipIntensity())) + " " +
                    activity.getString(R.string.mm_str));
        } else {
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " +
                    String.format("%.4f", Double.valueOf(daysDetails.getPrecipIntensity())) + " " +
                    activity.getString(R.string.inch_str));
        }
        // Cloud cover and humidity are fractions; multiplying by 100 and rounding gives whole
        // percents, so 0.734 becomes 73%.
        holder.cloudCoverText.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(daysDetails.getCloudCover() * 100.0) + "%");
        // The date line uses the time zone string. The time line uses offsetMillis, and the stored
        // time is scaled by 1000 before it reaches TimeFormatter.
        String date = WeatherUtils.formatDate(daysDetails.getTime(), timeZone, activity);
        holder.dayText.setText("");
        holder.dateText.setText(date);
        holder.timeHourText.setText(TimeFormatter.formatTime(daysDetails.getTime() * 1000L, offsetMillis, activity));
        holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(daysDetails.getHumidity() * 100.0) + "%");
        // Snow is matched case-insensitively, and a missing type counts as rain. If any exception
        // occurs while building these texts, the generic probability label is used instead.
        try {
            if (daysDetails.getPrecipType() != null) {
                if (daysDetails.getPrecipType().toLowerCase().equals("snow")) {
                    holder.precipProbabilityText.setText(HomeFragment.snowLabel + ": " + Math.round(daysDetails.getPrecipProbability() * 100.0) + "%");
                } else {
                    holder.precipProbabilityText.setText(HomeFragment.rainLabel + ": " + Math.round(daysDetails.getPrecipProbability() * 100.0) + "%");
                }
            } else {
                holder.precipProbabilityText.setText(HomeFragment.rainLabel + ": " + Math.round(daysDetails.getPrecipProbability() * 100.0) + "%");
            }
        } catch (Exception e) {
            holder.precipProbabilityText.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(daysDetails.getPrecipProbability() * 100.0) + "%");
        }

        holder.uvIndexText.setText(activity.getString(R.string.uv_index_str) + " " + daysDetails.getUvIndex());
        // Pressure defaults to unit 1, plain hectopascals rounded. Unit 0 gives mmHg, unit 2
        // atmospheres and any other value millibars, each printed as the converter returns it with
        // no rounding here.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit",
                activity, 1);
        if (pressureUnit == 0) {

            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " +
                    WeatherUtils.hpaToMmHg(daysDetails.getPressure()) + " " +
                    activity.getString(R.string.mmhg_str));

        } else if (pressureUnit == 1) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(daysDetails.getPressure()) + " " +
                    activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(daysDetails.getPressure()) + " " +
                    activity.getString(R.string.atm_str));
        } else {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " +
                    WeatherUtils.hpaToMbar(daysDetails.getPressure())
                    + " " + activity.getString(R.string.mbar_str));
        }

        // The single temperature field stays hidden because these rows show the min/max pair
        // instead.
        holder.temperatureText.setVisibility(View.GONE);
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(daysDetails.getIcon()));
        // WeatherUtils turns the wind bearing into a direction label, using the activity passed to
        // it.
        holder.windDirectionText.setText(activity.getString(R.string.details_weather_wind_direct) + " "
                + WeatherUtils.getWindDirection(daysDetails.getWindBearing(), activity));
        return vi;
    }


    /**
     * A plain holder of view references, created once per inflated row and attached as that row's
     * tag.
     */
    public class DetailViewHolder {
        TextView timeHourText;
        TextView precipProbabilityText;
        TextView uvIndexText;
        TextView humidityText;
        TextView precipitationText;
        TextView windSpeedText;
        TextView windChillText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView windDirectionText;
        ImageView weatherIcon;
        TextView temperatureText;
        TextView minTempText;
        TextView maxTempText;
        TextView dateText;
        TextView dayText;
        TextView typeTemperatureText;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        View blurView;
    }
}

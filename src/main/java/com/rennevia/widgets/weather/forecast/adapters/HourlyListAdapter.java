/*
 * getView inflates a row or reuses a recycled one, caching its views in a HourViewHolder stored as
 * the row's tag. It then fills every field from the DataHour at that position, converting from the
 * stored units (Fahrenheit, mph, inches, hPa) only for display. The row layout also carries a blur
 * image and a min/max block; each bind hides those and shows the single-temperature block. The
 * hours list is kept by reference, so the owner edits it and calls notifyDataSetChanged to redraw.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.fragments.HomeFragment;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * ListView adapter with one detailed row per DataHour (the row of HourlyDetailsAdapter, with the
 * single temperature in place of min/max): hour, date, icon, summary, temperature, wind chill, dew
 * point, wind, precipitation, cloud cover, humidity, UV index and pressure. Temperature unit and
 * clock format come from the constructor; wind, precipitation and pressure units are read from
 * preferences on every bind, as in HourlyDetailsAdapter (so isKmDistance is not needed here).
 */
public class HourlyListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<DataHour> hours;
    private String timeZone;
    /**
     * Milliseconds added to the hour's time when formatting the clock; the date line uses timeZone
     * instead.
     */
    private int offsetMillis;
    private boolean isFahrenheit;
    private boolean is12h;

    public HourlyListAdapter(Activity activity, ArrayList<DataHour> hours, String timeZone, int offsetMillis,
                             boolean isFahrenheit, boolean isKmDistance, boolean is12h) {
        this.activity = activity;
        this.hours = hours;
        this.timeZone = timeZone;
        this.offsetMillis = offsetMillis;
        this.isFahrenheit = isFahrenheit;
        this.is12h = is12h;
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public Object getItem(int position) {
        return hours.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    /**
     * Stored temperatures are Fahrenheit; Celsius is a display conversion.
     */
    private long temperature(double fahrenheit) {
        // Math.round rounds halves up, so a displayed 71.5 becomes 72.
        return Math.round(isFahrenheit ? fahrenheit : WeatherUtils.fahrenheitToCelsius(fahrenheit));
    }

    /**
     * Builds the resource text, one space, then the value.
     */
    private String label(int res, Object value) {
        return activity.getString(res) + " " + value;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        HourViewHolder holder;
        // A null recycled view means a fresh row, inflated without attaching because the ListView
        // attaches it. Otherwise the cached holder is reused.
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(R.layout.item_list_details_wethear, parent, false);
            holder = new HourViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (HourViewHolder) v.getTag();
        }
        DataHour hour = hours.get(position);

        // Set on every bind, not only on inflate, so a recycled row always shows the same blocks.
        v.findViewById(R.id.img_blur).setVisibility(View.GONE);
        v.findViewById(R.id.llTemperature).setVisibility(View.VISIBLE);
        v.findViewById(R.id.llMinMaxTemperature).setVisibility(View.GONE);
        holder.temperatureText.setVisibility(View.VISIBLE);

        // getTime() is in seconds. In 12-hour mode dots are removed, so "p.m." shows as "pm".
        holder.timeHourText.setText(is12h
                ? TimeFormatter.formatTime(hour.getTime() * 1000L, offsetMillis, "hh:mm a").replaceAll("\\.", "")
                : TimeFormatter.formatTime(hour.getTime() * 1000L, offsetMillis, "HH:mm"));
        // The date takes the raw seconds and the zone name, while the clock uses offsetMillis.
        holder.dateText.setText(WeatherUtils.formatDate(hour.getTime(), timeZone, activity));
        holder.dayText.setText(WeatherUtils.translateSummary(hour.getSummary(), activity));
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));
        holder.temperatureText.setText(String.valueOf(temperature(hour.getTemperature())));
        holder.typeTemperatureText.setText("°" + activity.getString(isFahrenheit ? R.string.F : R.string.C));
        holder.windChillText.setText(label(R.string.details_weather_wind_chill, temperature(hour.getApparentTemperature())));
        holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + temperature(hour.getDewPoint()));

        // Wind speed is stored in mph: unit 0 (default) shows km/h, 1 mph, any other m/s.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (windSpeedUnit == 0) {
            holder.windSpeedText.setText(label(R.string.details_weather_wind_speed,
                    Math.round(WeatherUtils.mphToKmh(hour.getWindSpeed())) + " " + activity.getString(R.string.distance_km)));
        } else if (windSpeedUnit == 1) {
            holder.windSpeedText.setText(label(R.string.details_weather_wind_speed,
                    Math.round(hour.getWindSpeed()) + " " + activity.getString(R.string.MPH)));
        } else {
            holder.windSpeedText.setText(label(R.string.details_weather_wind_speed,
                    Math.round(WeatherUtils.mphToMetersPerSecond(hour.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers)));
        }
        holder.windDirectionText.setText(label(R.string.details_weather_wind_direct,
                WeatherUtils.getWindDirection(hour.getWindBearing(), activity)));

        // Precipitation is stored in inches: unit 0 (default) shows millimetres, any other inches.
        if (PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0) == 0) {
            holder.precipitationText.setText(label(R.string.details_weather_precipitation,
                    new DecimalFormat("#.######").format(WeatherUtils.inchToMillimeter(hour.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str)));
        } else {
            holder.precipitationText.setText(label(R.string.details_weather_precipitation,
                    String.format("%.4f", hour.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str)));
        }
        // A null precipType counts as rain; only "snow", in any letter case, picks the snow label.
        boolean snow = hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow");
        // The probability is a fraction from 0 to 1, for example 0.35 * 100 = 35, so it shows as
        // 35%; cloud cover and humidity below are scaled the same way.
        holder.precipProbabilityText.setText((snow ? HomeFragment.snowLabel : HomeFragment.rainLabel) + ": "
                + Math.round(hour.getPrecipProbability() * 100.0) + "%");
        holder.cloudCoverText.setText(label(R.string.lbl_cloud_cover, Math.round(hour.getCloudCover() * 100.0) + "%"));
        holder.humidityText.setText(label(R.string.details_weather_humidity, Math.round(hour.getHumidity() * 100.0) + "%"));
        holder.uvIndexText.setText(label(R.string.uv_index_str, hour.getUvIndex()));

        // Pressure is stored in hPa: unit 0 shows mmHg, 1 (default) hPa, 2 atm, any other mbar.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressureText.setText(label(R.string.details_weather_pressure,
                    WeatherUtils.hpaToMmHg(hour.getPressure()) + " " + activity.getString(R.string.mmhg_str)));
        } else if (pressureUnit == 1) {
            holder.pressureText.setText(label(R.string.details_weather_pressure,
                    Math.round(hour.getPressure()) + " " + activity.getString(R.string.hpa_str)));
        } else if (pressureUnit == 2) {
            holder.pressureText.setText(label(R.string.details_weather_pressure,
                    WeatherUtils.hpaToAtm(hour.getPressure()) + " " + activity.getString(R.string.atm_str)));
        } else {
            holder.pressureText.setText(label(R.string.details_weather_pressure,
                    WeatherUtils.hpaToMbar(hour.getPressure()) + " " + activity.getString(R.string.mbar_str)));
        }
        return v;
    }

    /**
     * Stored in each row's tag so recycled rows skip the view lookups.
     */
    static class HourViewHolder {
        /**
         * Filled once in the constructor. An id missing from the row layout leaves its field null,
         * and the bind then fails on that field.
         */
        TextView timeHourText, dateText, dayText, temperatureText, typeTemperatureText, windChillText,
                dewPointText, windSpeedText, windDirectionText, precipitationText, precipProbabilityText,
                cloudCoverText, humidityText, uvIndexText, pressureText;
        ImageView weatherIcon;

        HourViewHolder(View v) {
            timeHourText = (TextView) v.findViewById(R.id.tvTimeHour);
            dateText = (TextView) v.findViewById(R.id.tvDateHourly);
            dayText = (TextView) v.findViewById(R.id.tvDay);
            temperatureText = (TextView) v.findViewById(R.id.tvTemperature);
            typeTemperatureText = (TextView) v.findViewById(R.id.tvTypeTemperature);
            windChillText = (TextView) v.findViewById(R.id.tvWillChill);
            dewPointText = (TextView) v.findViewById(R.id.tvDewPoint);
            windSpeedText = (TextView) v.findViewById(R.id.tvWidSpeed);
            windDirectionText = (TextView) v.findViewById(R.id.tvWindDrect);
            precipitationText = (TextView) v.findViewById(R.id.tvPrecipitation);
            precipProbabilityText = (TextView) v.findViewById(R.id.tvPrecipProbability);
            cloudCoverText = (TextView) v.findViewById(R.id.tvCloudCover);
            humidityText = (TextView) v.findViewById(R.id.tvHumidity);
            uvIndexText = (TextView) v.findViewById(R.id.tvUvIndex);
            pressureText = (TextView) v.findViewById(R.id.tvPressure);
            weatherIcon = (ImageView) v.findViewById(R.id.ivWeather);
        }
    }
}

/*
 * Shows hourly precipitation chances in a RecyclerView, one item_hourly row per DataHour, with a
 * weather icon, a percentage, a rain or snow icon and a clock time. onCreateViewHolder inflates
 * the row and RainViewHolder finds its views. onBindViewHolder fills them for a position, resizes
 * the time text and attaches click and touch handlers. Times go through TimeFormatter with the
 * offsetMillis fixed at construction, in 24-hour or 12-hour form depending on use12Hour.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.models.weather.DataHour;
import com.rennevia.widgets.weather.forecast.utils.TimeFormatter;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.ItemClickListener;
import com.rennevia.widgets.weather.forecast.weather.ItemTouchListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyRainAdapter extends RecyclerView.Adapter<HourlyRainAdapter.RainViewHolder> {

    protected Context context;

    private ArrayList<DataHour> hours;
    private boolean isFahrenheit;
    private boolean use12Hour;
    private int offsetMillis = 0;
    private ItemClickListener clickListener;
    private ItemTouchListener touchListener;
    public int pageIndex = 0;


    public HourlyRainAdapter(Context context, ArrayList<DataHour> hours,
                             int offsetMillis, boolean isFahrenheit, boolean use12Hour,
                             ItemClickListener clickListener,
                             ItemTouchListener touchListener) {
        this.context = context;
        this.offsetMillis = offsetMillis;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    @Override
    public RainViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_hourly, viewGroup, false);
        return new RainViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RainViewHolder chanceViewHolder, final int position) {
        DataHour hour = hours.get(position);

        chanceViewHolder.iconView.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));
        // The whole chance block sits in a try, so if reading or setting any part of it throws,
        // the block is hidden instead of showing partial data.
        try {
            // The probability is a fraction, so 0.35 shows as 35%.
            chanceViewHolder.rainChanceText.setText(
                    Math.round(hour.getPrecipProbability() * 100.0) + "%");

            // The null check comes first, so a missing type gets the rain icon; snow is matched
            // case-insensitively.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                chanceViewHolder.rainChanceIcon.setImageResource(
                        R.drawable.ic_snow_probability);
            } else {
                chanceViewHolder.rainChanceIcon.setImageResource(
                        R.drawable.ic_rain_probability);
            }

            // Set visible explicitly because a recycled row may have been hidden by an earlier
            // failed bind.
            chanceViewHolder.rainChanceLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            chanceViewHolder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The time text's parameters are cast to LinearLayout.LayoutParams, so its parent in
        // item_hourly must be a LinearLayout. Its width is fixed per format: 50dp for 24-hour text
        // and 70dp for the longer 12-hour text, converted to pixels by UtilsLib.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chanceViewHolder.hourText.getLayoutParams();

        if (!use12Hour) {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            chanceViewHolder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L,
                    offsetMillis, "HH:mm"));

        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
            // The 12-hour text is lowercased and stripped of dots, so 14:05 shows as 02:05
            // followed by a marker such as pm.
            chanceViewHolder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L,
                    offsetMillis, "hh:mm a").toLowerCase().replaceAll("\\.", ""));

        }

        // Setting the parameters back makes the view take the new width at its next layout.
        chanceViewHolder.hourText.setLayoutParams(layoutParams);

        chanceViewHolder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HourlyRainAdapter.this.clickListener != null)
                    HourlyRainAdapter.this.clickListener.onItemClick(v, false);
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener still runs. The
        // position passed is the one captured at this bind.
        chanceViewHolder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HourlyRainAdapter.this.touchListener.onItemTouch(v, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class RainViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView rainChanceText;
        public ImageView iconView;
        public ImageView rainChanceIcon;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;

        public RainViewHolder(View itemView) {
            super(itemView);
            hourText = (TextView) itemView.findViewById(R.id.tvHourItem);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            rainChanceText = (TextView) itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) itemView.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) itemView.findViewById(R.id.ll_hour);
            rainChanceLayout = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }
    }

}

/*
 * Shows a horizontal strip of hourly forecasts, one item_hour_view row per DataHour, with an icon,
 * a temperature and a clock time. onCreateViewHolder inflates a row and HourViewHolder finds its
 * views. onBindViewHolder fills them for a position and wires up the click and touch handlers.
 * Temperatures are read as Fahrenheit and converted with WeatherUtils.fahrenheitToCelsius when
 * isFahrenheit is false. Times are formatted by TimeFormatter with the offsetMillis given at
 * construction, in 24-hour or 12-hour form depending on use12Hour.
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

import java.util.ArrayList;

public class HourStripAdapter extends RecyclerView.Adapter<HourStripAdapter.HourViewHolder> {
    protected Context context;
    private ArrayList<DataHour> hours;
    private boolean isFahrenheit;
    private boolean use12Hour;
    private ItemClickListener clickListener;
    private ItemTouchListener touchListener;

    /**
     * offsetMillis is handed unchanged to TimeFormatter for every row. hideDetails stays false
     * unless the eight-argument constructor sets it.
     */
    private int offsetMillis = 0;
    private boolean hideDetails = false;


    /**
     * Matches the longer constructor but leaves hideDetails false, so the temperature and the
     * degree sign are shown.
     */
    public HourStripAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis,
                            boolean isFahrenheit, boolean use12Hour, ItemClickListener clickListener,
                            ItemTouchListener touchListener) {
        this.context = context;
        this.offsetMillis = offsetMillis;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }


    public HourStripAdapter(Context context, ArrayList<DataHour> hours, int offsetMillis,
                            boolean isFahrenheit, boolean use12Hour, ItemClickListener clickListener,
                            ItemTouchListener touchListener, boolean hideDetails) {
        this.context = context;
        this.offsetMillis = offsetMillis;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideDetails = hideDetails;
    }


    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_hour_view, viewGroup, false);
        return new HourViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HourViewHolder hourViewHolder, final int position) {
        DataHour hour = hours.get(position);
        hourViewHolder.iconView.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));

        // Fahrenheit mode shows the stored value rounded. Otherwise it is converted first, then
        // rounded.
        if (isFahrenheit) {
            hourViewHolder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            hourViewHolder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }

        // Both branches set visibility explicitly because a recycled holder may still carry the
        // other state from an earlier bind.
        if (hideDetails) {
            hourViewHolder.temperatureText.setVisibility(View.GONE);
            hourViewHolder.degreeSymbol.setVisibility(View.GONE);
        } else {
            hourViewHolder.temperatureText.setVisibility(View.VISIBLE);
            hourViewHolder.degreeSymbol.setVisibility(View.VISIBLE);
        }

        // The stored time is scaled by 1000 as a long, so a large stored value cannot overflow int
        // arithmetic before it reaches TimeFormatter.
        if (!use12Hour) {
            hourViewHolder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L,
                    offsetMillis, "HH:mm"));
        } else {
            // In 12-hour form every dot is stripped. For example, 14:05 shows as 02:05 followed by
            // the day-period marker, and a marker written as p.m. becomes pm.
            hourViewHolder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L,
                    offsetMillis, "hh:mm a").replaceAll("\\.", ""));
        }

        hourViewHolder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HourStripAdapter.this.clickListener != null)
                    HourStripAdapter.this.clickListener.onItemClick(v, false);
            }
        });
        // Returning false leaves the touch unconsumed, so the layout still handles it and the
        // click listener above can fire. The touch listener receives the position captured at bind
        // time.
        hourViewHolder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (HourStripAdapter.this.touchListener != null)
                    HourStripAdapter.this.touchListener.onItemTouch(v, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * hourLayout and degreeSymbol are private, but the enclosing adapter can still reach them;
     * onBindViewHolder toggles and wires them.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView temperatureText;
        public ImageView iconView;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;

        public HourViewHolder(View itemView) {
            super(itemView);
            hourText = (TextView) itemView.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) itemView.findViewById(R.id.tvTemperature);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) itemView.findViewById(R.id.ll_hour);
            degreeSymbol = (TextView) itemView.findViewById(R.id.degree_symbol);
        }
    }
}

/*
 * Shows one row per forecast day with a short weekday name, a weather icon and a precipitation
 * chance. Rows are bound from the days list and the time zone, and tapping a row's container
 * passes its index to the optional listener.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.ItemClickWithPositionListener;

import java.util.ArrayList;

/* this class is used to display list of daily forecast */
public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DayViewHolder> {
    private ArrayList<DataDay> days;
    private Context context;
    /**
     * Time zone passed to WeatherUtils.formatTime for every day's weekday label.
     */
    private String timeZone;
    private ItemClickWithPositionListener weatherNavigator;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone,
                                ItemClickWithPositionListener weatherNavigator) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.weatherNavigator = weatherNavigator;
    }

    /**
     * This class contains the basic view for each day item
     * each view includes the day of week, icon summary and rain chance

     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView iconView;
        public TextView rainChanceText;
        public ImageView rainIcon;
        public LinearLayout rainLayout;
        public RelativeLayout container;

        public DayViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.tv_day_of_week);
            iconView = (ImageView) itemView.findViewById(R.id.iv_summary);
            container = (RelativeLayout) itemView.findViewById(R.id.rl_day_of_week);
            rainChanceText = (TextView) itemView.findViewById(R.id.tvRainChanceValue);
            rainIcon = (ImageView) itemView.findViewById(R.id.ivIconRainChance);
            rainLayout = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }
    }

    /**
     * Inflate view holder.
     */
    public DayViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DayViewHolder(view);
    }

    /**
     * fill content to view
     */
    public void bindItem(DayViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // The time is scaled by 1000 (seconds to milliseconds), and the L suffix keeps the math in
        // long, so 1,700,000,000 becomes 1,700,000,000,000 without overflowing int; EEE asks for
        // the abbreviated weekday name.
        String dayOfWeek = WeatherUtils.formatTime(day.getTime() * 1000L, timeZone, "EEE");
        holder.dayText.setText(dayOfWeek);
        holder.iconView.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));
        try {
            // The probability is scaled to percent and rounded to the nearest whole number, so
            // 0.374 gives 37.4, then 37, shown as 37%.
            holder.rainChanceText.setText(Math.round(day.getPrecipProbability() * 100.0) + "%");
            // The null check comes first, so a missing type falls through to the rain icon; the
            // match ignores case, so Snow and SNOW both pick the snow icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Visibility is set back explicitly because a recycled holder may have been hidden by
            // an earlier binding that failed.
            holder.rainLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any exception while filling the rain row hides the whole row instead of showing it
            // partly filled.
            holder.rainLayout.setVisibility(View.GONE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case taps do nothing; the position is the one
                // captured at binding time.
                if (weatherNavigator != null) {
                    weatherNavigator.onItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}

/*
 * Shows a list of daily forecasts in a RecyclerView, one item_day row per DataDay in the supplied
 * list. onCreateViewHolder inflates a row and DayViewHolder looks up its views once.
 * onBindViewHolder then fills in the date, icon and min/max temperatures for the row's position
 * and attaches click handlers. Stored temperatures are read as Fahrenheit: they are shown rounded
 * as they are, or first passed through WeatherUtils.fahrenheitToCelsius when isFahrenheit is
 * false.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.ItemClickListener;
import com.rennevia.widgets.weather.forecast.weather.ItemClickWithPositionListener;

import java.util.ArrayList;

public class DailyForecastAdapter2 extends RecyclerView.Adapter<DailyForecastAdapter2.DayViewHolder> {

    protected Context context;

    /**
     * Held by reference, not copied, and read on every bind and count.
     */
    private ArrayList<DataDay> days;
    private boolean isFahrenheit;
    private String timeZone;
    /**
     * dayListener receives clicks on the whole row. itemListener receives clicks on the date text
     * along with the row position, and whether it is set also decides if the date is underlined.
     */
    private ItemClickListener dayListener;
    private ItemClickWithPositionListener itemListener;

    public DailyForecastAdapter2(Context context, ArrayList<DataDay> days, String timeZone,
                                 boolean isFahrenheit, ItemClickListener dayListener, ItemClickWithPositionListener itemListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.isFahrenheit = isFahrenheit;
        this.dayListener = dayListener;
        this.itemListener = itemListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_day, viewGroup, false);
        return new DayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DayViewHolder daysViewHolder, final int position) {
        DataDay day = days.get(position);
        String date = WeatherUtils.formatDate(day.getTime(), this.timeZone, context);
        // The date is underlined only when a listener exists to receive the tap. Android N and
        // later take the flags overload of Html.fromHtml, and older versions have only the
        // one-argument form.
        if (itemListener != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                daysViewHolder.dayText.setText(Html.fromHtml("<u>" + date + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                daysViewHolder.dayText.setText(Html.fromHtml("<u>" + date + "</u>"));
            }
        }else{
            daysViewHolder.dayText.setText(date);
        }

        daysViewHolder.iconView.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));

        // The rounded values only decide the zero padding. The text is built again from the same
        // rounding, so the check and the shown number always agree.
        long maxTempF = Math.round(day.getTemperatureMax());
        long minTempF = Math.round(day.getTemperatureMin());
        long maxTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        if (isFahrenheit) {
            // A leading zero is added only for rounded values from 0 to 9. For example, 6.7 rounds
            // to 7 and shows 07, 9.6 rounds to 10 and shows 10, and -2.3 shows -2 with no padding.
            if ((minTempF < 10) && (minTempF >= 0)) {
                daysViewHolder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                daysViewHolder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }

            if ((maxTempF < 10) && (maxTempF >= 0)) {
                daysViewHolder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                daysViewHolder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            // The Celsius branch applies the same padding rule to the converted, rounded value, so
            // a rounded 4 shows as 04.
            if ((maxTempC < 10) && (maxTempC >= 0)) {
                daysViewHolder.maxTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                daysViewHolder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }

            if ((minTempC < 10) && (minTempC >= 0)) {
                daysViewHolder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                daysViewHolder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // Listeners are set on every bind, replacing any left on a recycled holder. position is
        // captured at bind time, so the item listener gets the index the row had when it was last
        // bound.
        daysViewHolder.dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DailyForecastAdapter2.this.dayListener != null)
                    DailyForecastAdapter2.this.dayListener.onItemClick(v, false);
            }
        });
        daysViewHolder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DailyForecastAdapter2.this.itemListener != null)
                    DailyForecastAdapter2.this.itemListener.onItemClick(v, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    /**
     * Holds the row's views, found once per inflated row so that binding does no lookups.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView maxTempText;
        public TextView minTempText;
        public ImageView iconView;
        public RelativeLayout dayLayout;

        public DayViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.tvDayItem);
            minTempText = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconDay);
            dayLayout = (RelativeLayout) itemView.findViewById(R.id.rl_day);
        }
    }

}

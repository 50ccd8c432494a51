package com.rennevia.widgets.weather.forecast.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

/**
 * The Class BarChartAdapter.
 *
 */
public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder> {

    private Context context;
    private List<BarChartItem> items;

    /**
     * Instantiates a new bar chart adapter.
     *
     * @param context
     *            the context
     * @param items
     *            the items
     */
    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Inflate view holder.
     *
     * @param parent
     *            the parent
     * @param viewType
     *            the view type
     * @return the bar chart view holder
     */
    public BarChartViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.item_chart_daily, parent, false);
        return new BarChartViewHolder(v);
    }

    /**
     * Bind item.
     *
     * @param holder
     *            the holder
     * @param position
     *            the position
     */
    public void bindItem(BarChartViewHolder holder, final int position) {
        // Each value gets a leading space that trim() removes again, so the shown text starts with
        // the number itself.
        StringBuilder min = new StringBuilder(), max = new StringBuilder();
        min.append(" ").append(items.get(position).min);
        max.append(" ").append(items.get(position).max);
        // The extra character after the number is added only on API 21 and above; older versions
        // show the bare value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            min.append("\u1D52");
            max.append("\u1D52");
        }
        holder.minTempView.setText(min.toString().trim());
        holder.maxTempView.setText(max.toString().trim());
        // This runs on every bind, so a recycled holder always gets the height of its current
        // item.
        setChartHeight(holder.chartView, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BarChartViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public BarChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The Class BarChartViewHolder.
     *
     */
    public class BarChartViewHolder extends RecyclerView.ViewHolder {
        /** The max temp view. */
        public TextView maxTempView;
        /** The min temp view. */
        public TextView minTempView;
        /** The chart view. */
        public ImageView chartView;

        /**
         * Instantiates a new bar chart view holder.
         *
         * @param itemView
         *            the item view
         */
        public BarChartViewHolder(View itemView) {
            super(itemView);
            maxTempView = (TextView) itemView.findViewById(R.id.tv_temp_max);
            minTempView = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartView = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    /**
     * Sets the chart height.
     *
     * @param v
     *            the v
     * @param item
     *            the item
     */
    private void setChartHeight(View v, BarChartItem item) {
        try {
            // The cast requires the chart view to sit in a LinearLayout. Any other parent throws,
            // and the exception is only logged, so the height stays as it was.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            // 165 dp is the full bar height, reached when progress equals progressMax.
            int height = UtilsLib.convertDPtoPixel(context, 165);
            // The multiply runs before the division, so whole pixels are lost only once: 495 px
            // times 30 / 40 gives 371. A progressMax of 0 throws ArithmeticException, which is
            // caught below.
            params.height = height * item.progress / item.progressMax;
            v.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}

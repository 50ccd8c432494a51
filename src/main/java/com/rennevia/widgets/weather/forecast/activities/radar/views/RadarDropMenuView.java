/*
 * Builds its rows once, in the constructor, from RadarHelper.RADAR_TYPES. The i-th type is paired
 * with the i-th entries of ICONS and ICONS_ACTIVE. Each type is compared with the overlay name of
 * the saved radar type to choose its active or plain icon. Every click goes through onTypePicked,
 * which checks the network before the listener sees the type.
 */
package com.rennevia.widgets.weather.forecast.activities.radar.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.activities.radar.RadarTypeListener;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.radar.RadarType;
import com.rennevia.widgets.weather.forecast.utils.radar.RadarHelper;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar screen's drop menu: one row per radar type (tagged with its type), the saved type
 * with its active icon. A pick is handed to the listener; offline it
 * only shows the network_not_found toast.
 */
public class RadarDropMenuView extends LinearLayout {

    /**
     * Indexed in step with RadarHelper.RADAR_TYPES: entry i is the icon of type i. Both arrays
     * must keep that order and be at least as long as RADAR_TYPES, or getRadarTypes throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] ICONS = {R.drawable.ic_radar_rain, R.drawable.ic_radar_wind,
            R.drawable.ic_radar_temp, R.drawable.ic_radar_clouds, R.drawable.ic_radar_pressure};
    private static final int[] ICONS_ACTIVE = {R.drawable.ic_radar_rain_active, R.drawable.ic_radar_wind_active,
            R.drawable.ic_radar_temp_active, R.drawable.ic_radar_clouds_active, R.drawable.ic_radar_pressure_active};
    private final RadarTypeListener listener;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.blue_background_2));
        // The saved radar type is turned into its overlay name so it can be compared with the type
        // strings in RADAR_TYPES.
        String selected = RadarHelper.getOverlayName(PreferenceHelper.getRadarType(context));
        for (final RadarType radarType : getRadarTypes(context)) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_radar_type, this, false);
            ((ImageView) row.findViewById(R.id.iv_radar_type))
                    .setImageResource(radarType.type.equals(selected) ? radarType.iconActive : radarType.icon);
            ((TextView) row.findViewById(R.id.tv_radar_type)).setText(radarType.title);
            // The tag holds the type string, so a row can be found by its type.
            row.setTag(radarType.type);
            row.setOnClickListener(v -> onTypePicked(radarType));
            addView(row);
        }
    }

    private static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> list = new ArrayList<>();
        for (int i = 0; i < RadarHelper.RADAR_TYPES.size(); i++) {
            String type = RadarHelper.RADAR_TYPES.get(i);
            list.add(new RadarType(RadarHelper.getRadarTitle(context, type), type, ICONS[i], ICONS_ACTIVE[i]));
        }
        return list;
    }

    private void onTypePicked(RadarType radarType) {
        if (!UtilsLib.isNetworkConnect(getContext())) {
            UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            return;
        }
        // With a null listener a pick does nothing after the network check.
        if (listener != null) listener.onRadarTypeSelected(radarType);
    }
}

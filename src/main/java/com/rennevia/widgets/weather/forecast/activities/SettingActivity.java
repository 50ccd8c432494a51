/*
 * Without key_resetting_unit in the intent, it shows nothing and forwards to MainActivity in a
 * fresh task. With it, three radio groups are built in code, one button per unit label. The labels
 * are ordered so that a button's position is exactly the int the readers expect under that
 * preference key. Checking a button stores that position and, for wind, also stores the unit's
 * name for the radar screen. Then it notifies the open home pages and refreshes the widgets.
 */
package com.rennevia.widgets.weather.forecast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.rennevia.widgets.weather.forecast.MainActivity;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.models.Precipitation;
import com.rennevia.widgets.weather.forecast.models.Pressure;
import com.rennevia.widgets.weather.forecast.models.WindSpeed;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.rennevia.widgets.weather.forecast.weather.WeatherAdHolder;

import java.util.List;

/**
 * Unit settings (wind speed, pressure, precipitation), opened from the drawer with
 * "key_resetting_unit". Opened from a widget ("KEY_LOCATION_WIDGET" or the widget id) it passes
 * the widget's place on to the home screen.
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Index i is the value stored under key_wind_speed_unit, as the readers take it: 0 km/h, 1 mph,
     * anything else m/s.
     */
    private static final WindSpeed[] WIND_SPEEDS = {WindSpeed.Kmh, WindSpeed.Mph, WindSpeed.Ms};
    /**
     * key_pressure_unit as the readers take it: 0 mmHg, 1 hPa, 2 atm (not a Pressure), 3 mbar.
     */
    private static final Pressure[] PRESSURES = {Pressure.mmHg, Pressure.hPa, null, Pressure.mbar};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any launch without the flag, such as one from a widget, goes straight on to the home
        // screen.
        if (!getIntent().getBooleanExtra("key_resetting_unit", false)) {
            openHome();
            // Returns before setContentView because openHome has already called finish.
            return;
        }
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_setting);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<String> winds = WindSpeed.getList(this);
        String[] windLabels = new String[WIND_SPEEDS.length];
        for (int i = 0; i < WIND_SPEEDS.length; i++) {
            // Labels are looked up by enum ordinal but placed in WIND_SPEEDS order, so position 2
            // always shows the Ms label whatever the enum's own order is.
            windLabels[i] = winds.get(WIND_SPEEDS[i].ordinal());
        }
        List<String> pressures = Pressure.getList(this);
        String[] pressureLabels = new String[PRESSURES.length];
        for (int i = 0; i < PRESSURES.length; i++) {
            // The null slot at position 2 has no Pressure constant, so its label comes from
            // atm_str.
            pressureLabels[i] = PRESSURES[i] == null ? getString(R.string.atm_str) : pressures.get(PRESSURES[i].ordinal());
        }
        addOptions(R.id.rg_wind_speed, windLabels, "key_wind_speed_unit", 0);
        // Pressure defaults to 1 (hPa), the same default the readers use; wind and precipitation
        // default to 0.
        addOptions(R.id.rg_pressure, pressureLabels, "key_pressure_unit", 1);
        // Precipitation has no mapping array: the label at position i is stored as i, so the order
        // of Precipitation.getList must match what the readers expect.
        addOptions(R.id.rg_precipitation, Precipitation.getList(this).toArray(new String[0]), "key_precipitation_unit", 0);
    }

    /**
     * One radio button per label; checking the i-th stores i under the key.
     */
    private void addOptions(int groupId, String[] labels, final String key, int defaultValue) {
        RadioGroup group = (RadioGroup) findViewById(groupId);
        // A stored value outside 0 to labels.length - 1 leaves no button checked.
        int selected = PreferenceHelper.getIntSPR(key, this, defaultValue);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(this);
            // Generated ids keep buttons from clashing across groups. The tag, not the id, carries
            // the stored position.
            button.setId(View.generateViewId());
            button.setTag(i);
            button.setText(labels[i]);
            group.addView(button);
            if (i == selected) {
                // This check runs before the listener is attached, so the initial selection
                // neither saves nor refreshes anything.
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = (RadioButton) group.findViewById(checkedId);
                // When nothing is checked, or the callback is for a button just unchecked, nothing
                // is saved.
                if (button != null && button.isChecked()) {
                    saveUnit(key, (Integer) button.getTag());
                }
            }
        });
    }

    private void saveUnit(String key, int value) {
        PreferenceHelper.saveIntSPR(key, value, this);
        if (key.equals("key_wind_speed_unit")) {
            // The radar screen reads the wind unit by its name.
            PreferenceHelper.saveStringSPR("WIND_SPEED_UNIT", WIND_SPEEDS[value].toString(), this);
        }
        // The open home pages redraw speeds and precipitation; the widgets redraw in the new units.
        WeatherAdHolder.distanceNotifier.notifyChanged();
        WeatherUtils.refreshWidgets(this);
    }

    /**
     * The home screen selects the widget's place when it is given one.
     */
    private void openHome() {
        Intent intent = new Intent(this, MainActivity.class);
        String location = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        intent.putExtra("KEY_LOCATION_WIDGET", location);
        intent.putExtra("KEY_HAS_WIDGET", location != null);
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so back from the home screen
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

/*
 * Shows two switches loaded from preferences. The ongoing flag is stored as a boolean. The daily
 * flag is stored as the text "true" or "false" and parsed back with Boolean.parseBoolean. If
 * system notifications are off, both switches are greyed out, a toast explains why, and no
 * listeners are attached, so nothing can be saved. Otherwise each toggle writes its new value at
 * once.
 */
package com.rennevia.widgets.weather.forecast.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.utils.NotificationChecker;

/**
 * The ongoing and daily notification settings, stored as the drawer stores them. Back on the home
 * screen the drawer's onResume applies changed values to its toggles, whose listeners schedule or
 * cancel NotificationService and AlarmService as a tap on them would.
 */
public class NotificationSetting extends AppCompatActivity {

    /**
     * Instance helper used for the boolean getter and saver; the string-key methods are called
     * statically on the class.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_notification_setting);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SwitchCompat ongoingSwitch = (SwitchCompat) findViewById(R.id.sw_notification_ongoing);
        SwitchCompat dailySwitch = (SwitchCompat) findViewById(R.id.sw_notification_daily);
        ongoingSwitch.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this));
        // Any stored text other than "true" (in any case), or no stored value at all, reads as
        // off.
        dailySwitch.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this)));
        // With system notifications off the drawer saves nothing either.
        if (!new NotificationChecker(this).areNotificationsEnabled()) {
            ongoingSwitch.setEnabled(false);
            dailySwitch.setEnabled(false);
            Toast.makeText(this, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            // Returning here skips attaching the listeners below, so the disabled switches never
            // write.
            return;
        }
        ongoingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", isChecked, NotificationSetting.this);
            }
        });
        dailySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved as the text of the boolean, matching how the value is parsed when the
                // screen opens.
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(isChecked), NotificationSetting.this);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

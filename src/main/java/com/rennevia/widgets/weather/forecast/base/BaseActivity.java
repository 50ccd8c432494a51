/*
 * Provides the AppCompat base for secondary screens. Its only addition hands back the activity
 * itself wherever an Activity-typed value is required.
 */
package com.rennevia.widgets.weather.forecast.base;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's secondary screens.
 */
public class BaseActivity extends AppCompatActivity {

    /** This activity, as the context for dialogs, menus and ads that need an activity. */
    public Activity getActivityContext() {
        return this;
    }
}

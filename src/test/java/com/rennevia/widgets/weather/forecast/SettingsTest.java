/*
 * Exercises the drawer's toggles and rows and the unit and notification settings screens against
 * the launched app. Each test checks both the stored preferences and what the home page and widget
 * redraw. start builds MainActivity through its controller, so a test can stop, restart or destroy
 * it; it then waits for the first forecast and opens the drawer. A settings screen is built from
 * the intent MainActivity recorded while the home activity is paused and stopped. The home
 * activity is then restarted so it redraws from stored values.
 */
package com.rennevia.widgets.weather.forecast;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rennevia.widgets.weather.forecast.activities.ActivityContext;
import com.rennevia.widgets.weather.forecast.activities.NotificationSetting;
import com.rennevia.widgets.weather.forecast.activities.SettingActivity;
import com.rennevia.widgets.weather.forecast.activities.radar.RadarActivity;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.fragments.NavigationDrawerFragment;
import com.rennevia.widgets.weather.forecast.news.WeatherNewsUtils;
import com.rennevia.widgets.weather.forecast.service.AlarmService;
import com.rennevia.widgets.weather.forecast.service.NotificationService;
import com.rennevia.widgets.weather.forecast.widgets.WidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 1-3, 6 and 7: the drawer's toggles and rows and the two settings screens. */
public class SettingsTest extends AppTest {

    /** The launcher activity as AppTest.launch starts it, kept with its controller for back and relaunch. */
    static ActivityController<MainActivity> start() throws Exception {
        // Uses the launcher intent the device itself would use for the package.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = app.get();
        waitUntil(() -> main.getViewPager().getAdapter() != null && !pageText(main, R.id.tvTemperature).isEmpty());
        // Opened without animation, so drawer rows and toggles can be clicked as soon as start
        // returns.
        NavigationDrawerFragment.drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        return app;
    }

    /** A view of the drawer (some ids occur on the home page too). */
    static View drawer(int id) {
        // Searching only under the drawer fragment's view avoids matching a view with the same id
        // on the home page.
        return MainActivity.navigationFragment.getView().findViewById(id);
    }

    static void click(int id) {
        drawer(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static boolean checked(int id) {
        return ((ToggleButton) drawer(id)).isChecked();
    }

    static String pref(String key) {
        return PreferenceHelper.getStringKey(key, context());
    }

    static int number(String text) {
        // Drops everything from the first character that is neither a digit nor a minus. "-3°C"
        // gives -3 and "12 km/h" gives 12; a text that starts with another character leaves "" and
        // makes parseInt throw.
        return Integer.parseInt(text.replaceAll("[^-0-9].*", ""));
    }

    /** Whether a text under this view shows a time such as "07:39 AM". */
    static boolean times12h(View view) {
        // Depth-first search through view groups that stops at the first match, so any one time
        // text anywhere in the tree is enough.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("\\d\\d:\\d\\d [AP]M")) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (times12h(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void togglesAreSavedAndRedrawTheHomePage() throws Exception {
        MainActivity main = start().get();
        AppWidgetManager widgets = AppWidgetManager.getInstance(main);
        // The widget exists so that the time format toggle's effect on widgets can be checked too.
        int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.view_widget);
        shadowOf(getMainLooper()).idle();

        int celsius = number(pageText(main, R.id.tvTemperature));
        click(R.id.tgTemperature);
        assertEquals("true", pref("KEY_FAHRENHEIT_TEMPERATURE"));
        assertEquals("F", pageText(main, R.id.tvTypeTemperature));
        // A tolerance of 1.5 covers rounding on both readings; for example 20 °C expects 68 °F.
        assertEquals(celsius * 1.8 + 32, number(pageText(main, R.id.tvTemperature)), 1.5);

        assertTrue(pageText(main, R.id.tvSunrise).matches("\\d\\d:\\d\\d"));
        click(R.id.tg_time_format_menu);
        assertEquals("true", pref("KEY_FORMAT_TIME_12H"));
        assertTrue(pageText(main, R.id.tvSunrise), pageText(main, R.id.tvSunrise).matches("\\d\\d:\\d\\d [AP]M"));
        // The widget redraws asynchronously, so this polls its view tree for a 12-hour time.
        waitUntil(() -> times12h(shadowOf(widgets).getViewFor(widget)));

        // The wind unit stored meanwhile shows once the distance toggle makes the page redraw.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, main);
        assertTrue(checked(R.id.tgDistance));
        click(R.id.tgDistance);
        assertEquals("false", pref("KEY_KM_DISTANCE"));
        assertTrue(pageText(main, R.id.tvWindSpeed).endsWith(main.getString(R.string.MPH)));

        ImageView home = main.findViewById(R.id.ivHome);
        click(R.id.tg_backround_by_weather);
        // Read with a default of true, so false proves the click stored the off state.
        assertFalse(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", main, true));
        // Off means no image, only a plain colour background.
        assertNull(home.getDrawable());
        assertEquals(ContextCompat.getColor(main, R.color.blue_background_2), ((ColorDrawable) home.getBackground()).getColor());
        click(R.id.tg_backround_by_weather);
        // Turned on again, the image comes back from the background resource that the activity
        // reports.
        assertNotEquals(0, main.getBackgroundRes());
        assertEquals(main.getBackgroundRes(), shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void toggleStateSurvivesRelaunch() throws Exception {
        ActivityController<MainActivity> app = start();
        click(R.id.tgTemperature);
        // The first activity is fully destroyed, so the second start can only read the toggle's
        // state from storage.
        app.pause().stop().destroy();
        MainActivity main = start().get();
        assertTrue(checked(R.id.tgTemperature));
        assertEquals("°F", pageText(main, R.id.current_temp_unit_symbol));
    }

    @Test
    public void unitsPickedInSettingsShowOnHomePage() throws Exception {
        ActivityController<MainActivity> app = start();
        MainActivity main = app.get();
        int kmh = number(pageText(main, R.id.tvWindSpeed));
        int hpa = number(pageText(main, R.id.tvPressure));
        click(R.id.ll_unit_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The unit screen is started with the resetting flag set. The home activity is paused and
        // stopped as in a real switch of screens.
        assertTrue(intent.getBooleanExtra("key_resetting_unit", false));
        app.pause().stop();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        ((RadioGroup) settings.get().findViewById(R.id.rg_wind_speed)).getChildAt(1).performClick();
        ((RadioGroup) settings.get().findViewById(R.id.rg_pressure)).getChildAt(0).performClick();
        ((RadioGroup) settings.get().findViewById(R.id.rg_precipitation)).getChildAt(1).performClick();
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        // Restarting and resuming the same activity makes it redraw with the units now stored.
        app.restart().resume();
        shadowOf(getMainLooper()).idle();

        // Strips the number and its space, leaving the unit name.
        assertEquals(main.getString(R.string.MPH), pageText(main, R.id.tvWindSpeed).replaceAll("^\\S+ ", ""));
        // For example 16 km/h expects about 9.9 mph, within 1.5 for rounding.
        assertEquals(kmh / 1.609, number(pageText(main, R.id.tvWindSpeed)), 1.5);
        assertEquals(main.getString(R.string.mmhg_str), pageText(main, R.id.tvPressure).replaceAll("^\\S+ ", ""));
        // For example 1013 hPa expects about 760 mmHg.
        assertEquals(hpa * 0.75, number(pageText(main, R.id.tvPressure)), 1.5);
        assertTrue(pageText(main, R.id.tvPrecipitation).endsWith(main.getString(R.string.inch_str)));
        assertEquals("Mph", pref("WIND_SPEED_UNIT"));
    }

    @Test
    public void notificationSettingsApplyBackHome() throws Exception {
        ActivityController<MainActivity> app = start();
        MainActivity main = app.get();
        click(R.id.ll_notifi);
        Intent intent = shadowOf(main).getNextStartedActivity();
        app.pause().stop();
        ActivityController<NotificationSetting> screen = Robolectric.buildActivity(NotificationSetting.class, intent).setup();
        // Both switches are turned on here. Back on the home page the drawer toggles must mirror
        // them.
        screen.get().findViewById(R.id.sw_notification_ongoing).performClick();
        screen.get().findViewById(R.id.sw_notification_daily).performClick();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        app.restart().resume();
        shadowOf(getMainLooper()).idle();

        assertTrue(checked(R.id.tg_notifi_ongoing));
        assertTrue(checked(R.id.tg_alarm));
        // NotificationsTest.alarmsOf counts the scheduled alarms per service: one for the ongoing
        // notification and three for the daily one.
        assertEquals(1, NotificationsTest.alarmsOf(NotificationService.class).size());
        assertEquals(3, NotificationsTest.alarmsOf(AlarmService.class).size());
    }

    @Test
    public void drawerRowsDoWhatTheirHandlersSay() throws Exception {
        MainActivity main = start().get();
        String pkg = main.getPackageName();
        Intent share = opened(main, R.id.llShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share row opens a chooser, and the real share intent with its text rides inside it
        // as EXTRA_INTENT.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(pkg));
        assertEquals("market://details?id=" + pkg, opened(main, R.id.llRate).getDataString());
        assertTrue(opened(main, R.id.llMoreApp).getDataString().startsWith("market://search?q=pub:"));
        Intent mail = opened(main, R.id.llfeedback);
        assertEquals("mailto:feedback@weather.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.feedback_mail_sub_str)));
        assertTrue(opened(main, R.id.llReportProblem).getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.report_incorrect_st)));
        assertEquals("http://website.example/" + Locale.getDefault().getLanguage(), opened(main, R.id.ll_website).getDataString());

        click(R.id.llRemoveAds);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button only opens the store page for the pro package. The app state is
        // unchanged, so the row stays visible.
        assertEquals("market://details?id=" + pkg + ".pro", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(ActivityContext.isProVersion);
        assertEquals(View.VISIBLE, drawer(R.id.llRemoveAds).getVisibility());

        Intent radar = opened(main, R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        // The drawer's radar row passes the first stored address's name.
        assertEquals(ApplicationModules.getAddressList(main).get(0).getFormatted_address(), radar.getStringExtra("ADDRESS_NAME"));
        // The home row brings the pager back to item 1 from item 2.
        main.getViewPager().setCurrentItem(2);
        click(R.id.llHome);
        assertEquals(1, main.getViewPager().getCurrentItem());
    }

    static Intent opened(MainActivity main, int row) {
        // Clicks the row and returns the next activity intent it started, or null if it started
        // none.
        click(row);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void weatherNewsToggleIsHiddenAndFollowsTheStoredFlag() throws Exception {
        MainActivity main = start().get();
        // The row is hidden, but its toggle still exists and starts checked.
        assertEquals(View.GONE, main.findViewById(R.id.ll_daily_weather_news).getVisibility());
        assertTrue(checked(R.id.tg_daily_weather_news));
        click(R.id.tg_daily_weather_news);
        // Switching off only asks for confirmation, and the toggle stays checked until the dialog
        // is answered.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(checked(R.id.tg_daily_weather_news));
        // Answering with the negative button turns the news off and unchecks the toggle.
        confirm.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(WeatherNewsUtils.isNewsEnabled(main));
        assertFalse(checked(R.id.tg_daily_weather_news));
        // Switching back on enables the news at once and shows a different dialog.
        click(R.id.tg_daily_weather_news);
        assertTrue(WeatherNewsUtils.isNewsEnabled(main));
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(confirm, prompt);
        assertTrue(prompt.isShowing());
    }
}

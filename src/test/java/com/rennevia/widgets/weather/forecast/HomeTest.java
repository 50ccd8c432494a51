/*
 * Tests of the home screen as a user meets it: the pager of places, a page's weather, pull to
 * refresh, the drawer and background toggle, back navigation, connectivity changes and the order
 * of the place list. Places are saved through Preference before launch, and launchWithWeather
 * waits until the first page shows a temperature. Several tests read and rewrite stored weather
 * through ApplicationModules, keyed by "lat,lng" strings built by concatenating doubles, to force
 * the refresh and caching paths. The tests expect the first page to be "Paris,France" at
 * 48.8566,2.3522.
 */
package com.rennevia.widgets.weather.forecast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.rennevia.widgets.weather.forecast.custom.view.CircularSeekBar;
import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;
import com.rennevia.widgets.weather.forecast.fragments.HomeFragment;
import com.rennevia.widgets.weather.forecast.fragments.NavigationDrawerFragment;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.models.location.Geometry;
import com.rennevia.widgets.weather.forecast.models.location.Location;
import com.rennevia.widgets.weather.forecast.models.weather.DataDay;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;
import com.rennevia.widgets.weather.forecast.network.BaseApplication;
import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;
import com.utility.UtilsLib;
import com.android.volley.RequestQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    private static final String TOKYO = "Tokyo, Japan";

    /**
     * Builds an Address with only a name and coordinates and appends it to the saved places; call
     * it before launch so the pager includes it.
     */
    private static void savePlace(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(context(), address);
    }

    /**
     * Returns only once the pager has its adapter and the current page shows a non-empty
     * temperature.
     */
    private static MainActivity launchWithWeather() throws Exception {
        final MainActivity main = launch();
        waitUntil(() -> main.getViewPager().getAdapter() != null && !pageText(main, R.id.tvTemperature).isEmpty());
        return main;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void launchShowsThePlacesAndTheFirstPlaceWeather() throws Exception {
        savePlace(TOKYO, 35.6762, 139.6503);
        MainActivity main = launchWithWeather();

        // The splash view is gone once weather is on screen.
        assertEquals(View.GONE, main.findViewById(R.id.rl_splash).getVisibility());
        // current place, Tokyo and the ad page, with a mirror page at each end of the circular pager
        assertEquals(5, main.getViewPager().getAdapter().getCount());
        // Page 1 is the first real place, because page 0 is a mirror.
        assertEquals(1, main.getViewPager().getCurrentItem());
        HomeFragment adPage = (HomeFragment) ((android.support.v4.app.FragmentStatePagerAdapter)
                main.getViewPager().getAdapter()).getItem(3);
        // The ad page is recognised by the flag on its Address argument, not by its fragment
        // class.
        assertTrue(((Address) adPage.getArguments().getSerializable("Address")).isAdView());

        assertEquals("Paris,France", title(main));
        View page = currentPage(main);
        for (int id : new int[]{R.id.tvDate, R.id.current_time_top, R.id.tvSummary, R.id.min_temp_top,
                R.id.max_temp_top, R.id.tvHumidity, R.id.tvPrecipitation, R.id.tvUvIndex, R.id.tvDewPoint,
                R.id.tvCloudCover, R.id.tvSunrise, R.id.tvSunset}) {
            // The id's resource name is the failure message, so a failing field names itself.
            assertFalse(main.getResources().getResourceEntryName(id), ((TextView) page.findViewById(id)).getText().toString().isEmpty());
        }
        // Metric units by default: km/h for wind, hPa for pressure.
        assertTrue(pageText(main, R.id.tvWindSpeed).endsWith("km/h"));
        assertTrue(pageText(main, R.id.tvPressure).endsWith("hPa"));
        // 25 hour cells, then 8 day cells and 8 daily bars.
        assertEquals(25, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvDay)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page.findViewById(R.id.rvChartDaily)).getAdapter().getItemCount());
        assertNotNull(((LineChart) page.findViewById(R.id.line_chart_hourly)).getData());
        assertNotNull(page.findViewById(R.id.sun_progress));
        // Each daily bar is its day's range against the week's widest, which is 165 dp high.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(main, 48.8566 + "," + 2.3522);
        int[] ranges = new int[8];
        int widest = 0;
        for (int i = 0; i < 8; i++) {
            DataDay day = weather.getDaily().getData().get(i);
            // Each bound is converted to Celsius and truncated to int before subtracting: a max of
            // 70°F gives 21 and a min of 50°F gives 10, so the range is 11.
            ranges[i] = Math.abs((int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())
                    - (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));
            // The widest range gets the full 165 dp height.
            widest = Math.max(widest, ranges[i]);
        }
        RecyclerView bars = (RecyclerView) page.findViewById(R.id.rvChartDaily);
        // Only bars laid out as children are checked, each matched to its day by adapter position.
        assertTrue(bars.getChildCount() > 0);
        for (int i = 0; i < bars.getChildCount(); i++) {
            View bar = bars.getChildAt(i);
            // Integer arithmetic, multiplying before dividing: at 2x density 165 dp is 330 px, and
            // a range of 11 against a widest of 22 gives 330 * 11 / 22 = 165 px.
            assertEquals(UtilsLib.convertDPtoPixel(main, 165) * ranges[bars.getChildAdapterPosition(bar)] / widest,
                    bar.findViewById(R.id.iv_chart_item_daily).getLayoutParams().height);
        }
        assertNotNull(((ImageView) main.findViewById(R.id.ivHome)).getDrawable());
    }

    @Test
    public void swipingShowsThatPlaceAndPullToRefreshFollowsTheFifteenMinuteRule() throws Exception {
        savePlace(TOKYO, 35.6762, 139.6503);
        final MainActivity main = launchWithWeather();
        // The Paris page's local time, kept to show later that the Tokyo page shows another.
        String parisDate = pageText(main, R.id.current_time_top);

        // Page 2 is the second real place, Tokyo.
        main.getViewPager().setCurrentItem(2);
        waitUntil(() -> TOKYO.equals(title(main)) && !pageText(main, R.id.tvTemperature).isEmpty());
        assertNotEquals(parisDate, pageText(main, R.id.current_time_top));

        // Within 15 minutes a pull keeps the stored weather; older weather is fetched again.
        Context context = context();
        // Doubles concatenated as the store keys them: "35.6762,139.6503".
        final String key = 35.6762 + "," + 139.6503;
        final long fetched = ApplicationModules.getInstants().getWeatherData(context, key).getUpdatedTime();
        HomeFragment page = (HomeFragment) ((android.support.v4.app.FragmentStatePagerAdapter)
                main.getViewPager().getAdapter()).getItem(2);
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) page.getView().findViewById(R.id.swipe_refresh_layout);
        // onRefresh is called directly, as a pull would; the wait ends when the refresh indicator
        // stops.
        page.onRefresh();
        waitUntil(() -> !pull.isRefreshing());
        // Same timestamp: weather under 15 minutes old was not fetched again.
        assertEquals(fetched, ApplicationModules.getInstants().getWeatherData(context, key).getUpdatedTime());

        WeatherEntity old = ApplicationModules.getInstants().getWeatherData(context, key);
        // The timestamp is moved back 20 minutes, past the 15-minute threshold, so the next pull
        // fetches.
        old.setUpdatedTime(fetched - 20 * 60 * 1000);
        ApplicationModules.getInstants().saveWeatherData(context, key, old);
        page.onRefresh();
        // Ends once a new fetch has stored a timestamp at least as new as the original.
        waitUntil(() -> ApplicationModules.getInstants().getWeatherData(context, key).getUpdatedTime() >= fetched);
    }

    /** A page's late reply for the place it showed before the device moved is neither stored nor shown as the new place's. */
    @Test
    public void aLateReplyForThePlaceBeforeAMoveIsDropped() throws Exception {
        savePlace(TOKYO, 35.6762, 139.6503);
        final MainActivity main = launchWithWeather();
        // Tokyo is visited first so its weather is stored, then the test returns to Paris.
        main.getViewPager().setCurrentItem(2);
        waitUntil(() -> TOKYO.equals(title(main)) && !pageText(main, R.id.tvTemperature).isEmpty());
        main.getViewPager().setCurrentItem(1);
        waitUntil(() -> "Paris,France".equals(title(main)));
        Context context = context();
        String paris = 48.8566 + "," + 2.3522;
        WeatherEntity old = ApplicationModules.getInstants().getWeatherData(context, paris);
        // Paris's weather is made 20 minutes old so that a pull requests it.
        old.setUpdatedTime(old.getUpdatedTime() - 20 * 60 * 1000);
        ApplicationModules.getInstants().saveWeatherData(context, paris, old);

        // A pull asks for Paris again; the answer is held back while the current place becomes Tokyo.
        RequestQueue queue = BaseApplication.getInstance().getRequestQueue();
        // Counts queued and finished requests, but only those with the weather request tag.
        AtomicInteger queued = new AtomicInteger(), finished = new AtomicInteger();
        queue.addRequestEventListener((request, event) -> {
            if (!"GET_WEATHER_DATAWEATHER_REQUEST".equals(request.getTag())) return;
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
        });
        // With the queue stopped, the request is queued but not sent, so its reply can only arrive
        // after the move.
        queue.stop();
        try {
            ((HomeFragment) ((android.support.v4.app.FragmentStatePagerAdapter) main.getViewPager().getAdapter()).getItem(1)).onRefresh();
            // The pull has queued exactly one weather request.
            waitUntil(() -> queued.get() == 1);
            Address here = new Address();
            here.setFormatted_address(TOKYO);
            here.setGeometry(new Geometry(new Location(35.6762, 139.6503)));
            // The current-place address becomes Tokyo, and the broadcast makes the app take up the
            // change.
            PreferenceHelper.saveObjectSPR(here, "KEY_OBJECT_ADDRESS", context);
            main.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
            waitUntil(() -> TOKYO.equals(title(main)));
        } finally {
            // Restarted in finally, so a failed wait still leaves the queue running.
            queue.start();
        }
        // Every queued request has finished, the held-back Paris one included, and idle then lets
        // the loads draw.
        waitUntil(() -> finished.get() == queued.get());
        idle();
        // The weather under Tokyo's key still has Tokyo's latitude, so the late Paris reply was
        // not stored there.
        assertEquals(35.6762, Double.parseDouble(ApplicationModules.getInstants()
                .getWeatherData(context, 35.6762 + "," + 139.6503).getLatitude()), 0);
    }

    @Test
    public void toolbarOpensTheDrawerAndFlipsTheAutoBackground() throws Exception {
        final MainActivity main = launchWithWeather();
        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The navigation button opens the drawer; a second click closes it.
        navigationButton(toolbar).performClick();
        // slide advances the drawer's settling on every pass, so the drawer can reach its end
        // state.
        waitUntil(() -> slide(drawer) && drawer.isDrawerOpen(GravityCompat.START));
        navigationButton(toolbar).performClick();
        waitUntil(() -> slide(drawer) && !drawer.isDrawerOpen(GravityCompat.START));

        ImageView home = (ImageView) main.findViewById(R.id.ivHome);
        // The auto background starts on (default true); one click turns it off.
        main.findViewById(R.id.auto_change_bg).performClick();
        assertFalse(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", main, true));
        assertEquals(R.drawable.ic_auto_change_bg_on,
                shadowOf(((ImageView) main.findViewById(R.id.auto_change_bg)).getDrawable()).getCreatedFromResId());
        // With it off, the home image's background is a plain colour.
        assertEquals(main.getResources().getColor(R.color.blue_background_2),
                ((android.graphics.drawable.ColorDrawable) home.getBackground()).getColor());
        main.findViewById(R.id.auto_change_bg).performClick();
        // A second click turns it on again, and a background resource is chosen.
        assertTrue(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", main, true));
        assertNotEquals(0, main.getBackgroundRes());
    }

    @Test
    public void backClosesDetailThenDrawerThenAsksToExitAndRemembersTheChoice() throws Exception {
        MainActivity main = launchWithWeather();
        // A detail is opened first, so the first back has something to pop.
        currentPage(main).findViewById(R.id.llMoreDay).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.getViewPager().getVisibility());

        // Opened without animation; the next back closes it.
        NavigationDrawerFragment.drawerLayout.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        waitUntil(() -> slide(NavigationDrawerFragment.drawerLayout)
                && !NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));

        // With no detail and no open drawer, back shows the exit dialog.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(main::isFinishing);

        MainActivity again = launchWithWeather();
        again.onBackPressed();
        // After a new launch, back finishes at once, because the choice was remembered.
        assertTrue(again.isFinishing());
    }

    @Test
    public void networkLostShowsAMessageAndItsReturnReloadsThePages() throws Exception {
        final MainActivity main = launchWithWeather();
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // A disconnected Wi-Fi network becomes the active one, and the broadcast tells the app.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(main.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());

        // The adapter instance is kept, so the reload shows as a new adapter.
        final Object pagesBefore = main.getViewPager().getAdapter();
        shadowOf(manager).setActiveNetworkInfo(connected);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reconnecting replaces the adapter, and the current page shows weather again.
        waitUntil(() -> main.getViewPager().getAdapter() != pagesBefore
                && !pageText(main, R.id.tvTemperature).isEmpty());
    }

    @Test
    public void placeListPutsTheCurrentPlaceFirstThenTheSavedOnesInOrder() {
        Context context = context();
        savePlace(TOKYO, 35.6762, 139.6503);
        savePlace("Sydney, Australia", -33.8688, 151.2093);
        // With no current place saved yet, the list holds only the saved places, in the order they
        // were added.
        List<Address> places = ApplicationModules.getAddressList(context);
        // Before the app's first start no entry stands for the current place.
        assertEquals(TOKYO, places.get(0).getFormatted_address());
        assertEquals("Sydney, Australia", places.get(1).getFormatted_address());

        Address current = new Address();
        current.setFormatted_address("Paris,France");
        current.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        // Once a current-place address is saved, it comes first, flagged isCurrentAddress.
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context);
        places = ApplicationModules.getAddressList(context);
        // Three entries: the current place plus the two saved ones.
        assertEquals(3, places.size());
        assertEquals("Paris,France", places.get(0).getFormatted_address());
        assertTrue(places.get(0).isCurrentAddress);
    }

    private static View navigationButton(Toolbar toolbar) {
        // The first ImageButton child is taken as the navigation button; a toolbar without one
        // fails the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** Moves the drawer's slide on, as drawing would. */
    private static boolean slide(DrawerLayout drawer) {
        // computeScroll moves the drawer one settling step; returning true lets the call sit
        // inside a waitUntil condition.
        drawer.computeScroll();
        return true;
    }
}

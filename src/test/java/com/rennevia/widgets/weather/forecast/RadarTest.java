/*
 * Checks the radar screen and the home page's radar map from the launched app, logging every URL
 * and javascript call the WebViews receive. Each test starts after launchApp has waited for the
 * first forecast and cleared that log. openRadar taps a view, checks the request code and target
 * of the started activity, then builds RadarActivity from the recorded intent. The log is static
 * and shared by all WebViews, so a test clears it right before the step it checks.
 */
package com.rennevia.widgets.weather.forecast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.activities.radar.RadarActivity;
import com.rennevia.widgets.weather.forecast.fragments.NavigationDrawerFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the radar screen and the home page's radar map, from the launched app. */
@Config(shadows = RadarTest.LoggedWebView.class)
public class RadarTest extends AppTest {

    /**
     * The place the launched app shows first. LATLNG is the coordinate query expected inside its
     * radar URLs.
     */
    private static final String PLACE = "Paris,France";
    private static final String LATLNG = "lat=48.8566&lng=2.3522";

    /** Robolectric's WebView keeps only the last URL; this one also logs every URL and script given to it. */
    @Implements(WebView.class)
    public static class LoggedWebView extends ShadowWebView {
        /**
         * Static, because shadows are created per WebView and the log has to gather calls from all
         * of them. launchApp clears it, so it never carries entries from one test into the next.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Logs the call, then defers to ShadowWebView so that getLastLoadedUrl keeps working.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private MainActivity main;

    @Before
    public void launchApp() throws Exception {
        main = launch();
        waitUntil(() -> main.getViewPager().getAdapter() != null && !pageText(main, R.id.tvTemperature).isEmpty());
        // Cleared after the launch, so the log holds only what the test itself triggers.
        LoggedWebView.urls.clear();
    }

    private static void click(View view) {
        view.performClick();
        // Runs the work the click posted to the main looper, so its effects are visible to the
        // next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The radar screen that a tap on this view starts. */
    private RadarActivity openRadar(View tapped) {
        click(tapped);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The radar screen must be started for a result with this request code, whichever view was
        // tapped.
        assertEquals(888, started.requestCode);
        assertEquals(RadarActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(RadarActivity.class, started.intent).setup().get();
    }

    private RadarActivity openRadarFromPage() {
        return openRadar(currentPage(main).findViewById(R.id.ll_bg_map));
    }

    private static List<String> menuTitles(RadarActivity radar) {
        List<String> titles = new ArrayList<>();
        ViewGroup frame = radar.findViewById(R.id.fr_drop_menu_radar);
        // A hidden menu counts as empty, so a closed menu gives an empty list.
        if (frame.getVisibility() == View.VISIBLE) titles.addAll(visibleTexts(frame));
        return titles;
    }

    @Test
    public void drawerRowAndPageMapOpenTheRadarOfThePagePlace() {
        assertEquals(PLACE, text(main, R.id.tvTitle));
        // Opened without animation so the drawer's radar row can be clicked at once.
        NavigationDrawerFragment.drawerLayout.openDrawer(GravityCompat.START, false);
        // The drawer row and the page map must open the same screen, for the same place and with
        // the same initial URL.
        for (View tapped : Arrays.<View>asList(main.findViewById(R.id.llWeatherRadar), currentPage(main).findViewById(R.id.ll_bg_map))) {
            RadarActivity radar = openRadar(tapped);
            assertEquals(PLACE, text(radar, R.id.tv_address_radar));
            assertEquals("Rain", text(radar, R.id.tv_type_radar));
            // The first load asks for the rain overlay in millimetres.
            assertEquals("http://radar.example/en/radar-mobile?" + LATLNG + "&overlay=rain&metricRain=mm",
                    shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl());
        }
    }

    @Test
    public void dropMenuPickSetsTitleAndOverlay() {
        RadarActivity radar = openRadarFromPage();
        click(radar.findViewById(R.id.iv_drop_menu));
        assertEquals(Arrays.asList("Rain", "Wind", "Temperature", "Clouds", "Pressure"), menuTitles(radar));
        LoggedWebView.urls.clear();
        // Menu items are found by tag. Picking wind closes the menu and switches the overlay with
        // two javascript calls, without loading a new page.
        click(radar.findViewById(R.id.fr_drop_menu_radar).findViewWithTag("wind"));
        assertEquals("Wind", text(radar, R.id.tv_type_radar));
        assertTrue(menuTitles(radar).isEmpty());
        assertEquals(Arrays.asList("javascript:W.store.set('overlay', 'wind')",
                "javascript:W.overlays.wind.setMetric('km/h')"), LoggedWebView.urls);
    }

    @Test
    public void offlineTheMenuShowsNetworkNotFound() {
        RadarActivity radar = openRadarFromPage();
        click(radar.findViewById(R.id.iv_drop_menu));
        // With no active network the app treats the device as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(radar.findViewById(R.id.fr_drop_menu_radar).findViewWithTag("temp"));
        assertEquals(main.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("Rain", text(radar, R.id.tv_type_radar));
        // The log still holds only the URL from opening the screen, so the offline pick sent no
        // javascript.
        assertTrue(LoggedWebView.urls.toString(), LoggedWebView.urls.size() == 1);
        // Closing needs no network; opening again offline only tells the toast.
        click(radar.findViewById(R.id.iv_close_radar));
        // Reset so the final assertion can only pass on a toast shown after it.
        ShadowToast.reset();
        click(radar.findViewById(R.id.iv_drop_menu));
        assertTrue(menuTitles(radar).isEmpty());
        assertEquals(main.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadRecentresAndBackReturnsHome() {
        RadarActivity radar = openRadarFromPage();
        LoggedWebView.urls.clear();
        click(radar.findViewById(R.id.btn_radar_reload));
        // Reload recentres the map on the place, then reapplies the current overlay, rain, with
        // its metric.
        assertEquals(Arrays.asList("javascript:W.maps.setView([48.8566,2.3522])",
                "javascript:W.store.set('overlay', 'rain')", "javascript:W.overlays.rain.setMetric('mm')"),
                LoggedWebView.urls);
        click(radar.findViewById(R.id.btn_back_radar));
        assertTrue(radar.isFinishing());
    }

    /** The page hides the map while it loads; each finished load, a later one inside the page too, shows it. */
    @Test
    public void everyFinishedPageLoadShowsTheMap() {
        RadarActivity radar = openRadarFromPage();
        WebView map = radar.findViewById(R.id.web_view_radar);
        // The test calls the client's callbacks directly: once for the initial URL, once for a
        // different place loaded inside the page.
        WebViewClient client = shadowOf(map).getWebViewClient();
        for (String url : Arrays.asList(shadowOf(map).getLastLoadedUrl(), "http://radar.example/en/radar-mobile?lat=51.5&lng=-0.12")) {
            client.onPageStarted(map, url, null);
            assertEquals(View.INVISIBLE, map.getVisibility());
            assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_progress).getVisibility());
            client.onPageFinished(map, url);
            // Idles because the page may show the map through posted work rather than inside
            // onPageFinished.
            shadowOf(getMainLooper()).idle();
            assertEquals(View.VISIBLE, map.getVisibility());
            assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
        }
    }

    @Test
    public void homeRadarMapLoadsThenFallsBackToTheImage() {
        // The first radar call of the process only records its place; coming back to the page loads.
        main.getViewPager().setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        main.getViewPager().setCurrentItem(1);
        // Half a second of main looper time lets delayed work run, so the page's map can load
        // after coming back to it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        View page = currentPage(main);
        // The map WebView is the first child of its container, so it is read from there rather
        // than by id.
        WebView map = (WebView) ((ViewGroup) page.findViewById(R.id.web_radar_address)).getChildAt(0);
        assertEquals("http://maps.example/en/radar-mobile?" + LATLNG + "&overlay=rain&metricRain=mm",
                shadowOf(map).getLastLoadedUrl());
        // Sixteen more seconds of looper time pass without the page finishing, after which the
        // WebView is destroyed and the static image is shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(shadowOf(map).wasDestroyCalled());
        assertTrue(page.findViewById(R.id.iv_fake_radar_map).isShown());
    }
}

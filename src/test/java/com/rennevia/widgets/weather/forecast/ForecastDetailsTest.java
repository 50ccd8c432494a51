/*
 * Each test first shows the home page with the first place's weather. It then clicks a home view
 * that puts a detail fragment in R.id.fragment_container and checks the fragment's class and list
 * rows. Rows are read by asking the list adapter for a fresh row view rather than taking the
 * list's children, so rows off screen count too. Offline use is simulated by clearing the active
 * network, and the cache is edited directly through ApplicationModules.
 */
package com.rennevia.widgets.weather.forecast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.database.ApplicationModules;
import com.rennevia.widgets.weather.forecast.fragments.DailyForecastFragment;
import com.rennevia.widgets.weather.forecast.fragments.HourlyForecastFragment;
import com.rennevia.widgets.weather.forecast.fragments.HourlyWeatherFragment;
import com.rennevia.widgets.weather.forecast.fragments.NavigationDrawerFragment;
import com.rennevia.widgets.weather.forecast.models.weather.WeatherEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the detail screens a home page opens (more days, more hours, one day's hours) and back. */
public class ForecastDetailsTest extends AppTest {

    /**
     * Set by home; every helper below reads it, so they may run only after home.
     */
    private MainActivity main;

    private void home() throws Exception {
        main = launch();
        waitUntil(() -> main.getViewPager().getAdapter() != null && !pageText(main, R.id.tvTemperature).isEmpty());
    }

    /** Clicks a view of the home page and returns what then fills the detail container. */
    private Fragment open(View view) {
        // The click only schedules the fragment transaction; the idle lets it commit before the
        // container is looked up.
        view.performClick();
        shadowOf(getMainLooper()).idle();
        // Null if the click opened nothing, and the callers' instanceof checks then fail.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The list of a detail screen. */
    private static ListView list(Fragment detail, int id) {
        return (ListView) detail.getView().findViewById(id);
    }

    /** The text of a view in row i of the list (header rows not counted). */
    private static String row(ListView list, int i, int id) {
        // Header rows come first in the adapter, so i is shifted; with one header, row 0 is
        // adapter position 1.
        int at = i + list.getHeaderViewsCount();
        // A null convertView makes the adapter build a new row view.
        View row = list.getAdapter().getView(at, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int rows(ListView list) {
        // A list without an adapter counts as empty, so waitUntil can poll it before loading ends.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** A view in the cell at this position of a row (a RecyclerView) of the home page. */
    private View cell(int row, int position, int id) {
        RecyclerView cells = (RecyclerView) currentPage(main).findViewById(row);
        // findViewHolderForAdapterPosition is null for a position that is not laid out, so only
        // cells laid out on the page can be used.
        return cells.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private View dayCell(int position) {
        return cell(R.id.rvDay, position, R.id.rl_day_of_week);
    }

    private void back() {
        // The activity's own back handling, then an idle so the back stack pop completes.
        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void moreDaysShowsTheDaysAsTheHomePage() throws Exception {
        home();
        Fragment detail = open(currentPage(main).findViewById(R.id.llMoreDay));
        assertTrue(detail instanceof DailyForecastFragment);
        // The pager is hidden while a detail fills the container.
        assertEquals(View.GONE, main.getViewPager().getVisibility());
        ListView days = list(detail, R.id.lv_forecast);
        // Eight days, the same count as the home page's day row.
        assertEquals(8, rows(days));
        // Today's row in the units of the home page.
        assertEquals(pageText(main, R.id.max_temp_top), row(days, 0, R.id.tvMaxTemperature) + "°");
        assertEquals(pageText(main, R.id.min_temp_top), row(days, 0, R.id.tvMinTemperature) + "°");
        Set<String> dates = new HashSet<>();
        for (int i = 0; i < 8; i++) dates.add(row(days, i, R.id.tvDateHourly));
        // Eight distinct dates show each row is a different day.
        assertEquals(8, dates.size());
        // The message shows the value on failure; km is expected because the distance unit was
        // never changed.
        assertTrue(row(days, 0, R.id.tvWidSpeed), row(days, 0, R.id.tvWidSpeed).endsWith(main.getString(R.string.distance_km)));
    }

    @Test
    public void moreHoursAndAnHourCellShowTheHours() throws Exception {
        home();
        // An hour cell opens the same fragment class as the more-hours link; position 3 must be
        // laid out for cell to find it.
        assertTrue(open(cell(R.id.rvHour, 3, R.id.ll_hour)) instanceof HourlyForecastFragment);
        // Back first, so the next click finds the home page again.
        back();
        Fragment detail = open(currentPage(main).findViewById(R.id.llMoreHour));
        assertTrue(detail instanceof HourlyForecastFragment);
        ListView hours = list(detail, R.id.lv_forecast);
        // 48 rows, though only the first 24 are checked for distinct times.
        assertEquals(48, rows(hours));
        Set<String> times = new HashSet<>();
        for (int i = 0; i < 24; i++) times.add(row(hours, i, R.id.tvTimeHour));
        assertEquals(24, times.size());
        // The unit column holds the degree sign followed by the Celsius string resource.
        assertEquals("°" + main.getString(R.string.C), row(hours, 0, R.id.tvTypeTemperature));
    }

    @Test
    public void dayCellShowsThatDaysHours() throws Exception {
        home();
        // The cell's day label is read before the click, so the detail's dates can be matched
        // against it.
        String day = ((TextView) cell(R.id.rvDay, 1, R.id.tv_day_of_week)).getText().toString();
        Fragment detail = open(dayCell(1));
        assertTrue(detail instanceof HourlyWeatherFragment);
        ListView hours = list(detail, R.id.lvHour);
        // One day's hours fill in after opening, so the test waits for rows.
        waitUntil(() -> rows(hours) > 0);
        assertEquals(24, rows(hours));
        Set<String> dates = new HashSet<>();
        for (int i = 0; i < 24; i++) dates.add(row(hours, i, R.id.tvDateHourly));
        // A single date across all 24 rows means every hour belongs to one day, and that date must
        // contain the clicked cell's label.
        assertEquals(1, dates.size());
        assertTrue(dates + " of " + day, dates.iterator().next().contains(day));
        // The header: the day's hour strip over the chart.
        View header = hours.getAdapter().getView(0, null, hours);
        // The header's hour strip has 24 cells, one for each row below it.
        assertEquals(24, ((RecyclerView) header.findViewById(R.id.rvHour)).getAdapter().getItemCount());
    }

    @Test
    public void dayHoursComeFromTheCacheOfflineElseAToast() throws Exception {
        home();
        // First visit while online: the day's hours are fetched and stored.
        ListView first = list(open(dayCell(1)), R.id.lvHour);
        waitUntil(() -> rows(first) == 24);
        // The first hour's time and temperature joined together, to compare later with what the
        // cache gives.
        String firstHour = row(first, 0, R.id.tvTimeHour) + row(first, 0, R.id.tvTemperature);
        back();

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the same day opens at once from the cache.
        ListView again = list(open(dayCell(1)), R.id.lvHour);
        // No waitUntil here: offline, the rows must be there as soon as the detail opens.
        assertEquals(24, rows(again));
        assertEquals(firstHour, row(again, 0, R.id.tvTimeHour) + row(again, 0, R.id.tvTemperature));
        // No toast, because the cache served the day.
        assertNull(ShadowToast.getLatestToast());
        back();

        // A day never opened has nothing to show offline.
        ListView other = list(open(dayCell(2)), R.id.lvHour);
        // Day 2 was never opened, so nothing is cached: an empty list and the no-network toast.
        assertEquals(0, rows(other));
        assertEquals(main.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** A day whose stored forecast holds no hours opens on an empty list. */
    @Test
    public void aDayWithoutHoursOpensEmpty() throws Exception {
        home();
        // Stored weather is keyed by a "lat,lng" string; this is the first place's key.
        WeatherEntity stored = ApplicationModules.getInstants().getWeatherData(main, "48.8566,2.3522");
        // The day's time is the key under which its hourly data is stored.
        long day = stored.getDaily().getData().get(1).getTime();
        // The hours are cleared and the entry saved under day 1's key, so the click finds an
        // hourless forecast in the cache.
        stored.getHourly().getData().clear();
        ApplicationModules.getInstants().saveHourlyWeatherData(main, String.valueOf(day), stored);
        ListView hours = list(open(dayCell(1)), R.id.lvHour);
        assertEquals(0, rows(hours));
        // The empty list is hidden, not just empty.
        assertEquals(View.GONE, hours.getVisibility());
    }

    /** Back by the system key, by the home toolbar's arrow, and by the arrow of the day's own toolbar. */
    @Test
    public void backReturnsToTheHomePage() throws Exception {
        home();
        Toolbar homeBar = (Toolbar) main.findViewById(R.id.toolbar);
        // Way 0 opens more days and uses the system back; way 1 opens more hours and clicks the
        // home toolbar's arrow; way 2 opens a day and clicks the detail's own toolbar arrow.
        for (int way = 0; way < 3; way++) {
            Fragment detail = open(way == 2 ? dayCell(1) : currentPage(main).findViewById(way == 0 ? R.id.llMoreDay : R.id.llMoreHour));
            // The drawer stays locked closed while a detail is shown and is unlocked again after
            // going back.
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));
            if (way == 0) main.onBackPressed();
            else arrow(way == 1 ? homeBar : (Toolbar) detail.getView().findViewById(R.id.toolbar_hourly)).performClick();
            shadowOf(getMainLooper()).idle();
            // After each way the back stack is empty and the pager visible again.
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(View.VISIBLE, main.getViewPager().getVisibility());
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));
        }
        // The home page's temperature is among the texts on screen.
        assertTrue(visibleTexts(main.getWindow().getDecorView()).contains(pageText(main, R.id.tvTemperature)));
    }

    /** The navigation button of a toolbar. */
    private static View arrow(Toolbar toolbar) {
        // The first ImageButton child is taken as the navigation button; a toolbar without one
        // fails the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }
}

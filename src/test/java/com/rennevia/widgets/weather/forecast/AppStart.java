/*
 * Launches the app through AppTest and waits for the first page's weather. Then it prints every
 * shown, on-screen, non-empty TextView of the window, in view-tree order.
 */
package com.rennevia.widgets.weather.forecast;

import org.junit.Test;

/**
 * The start command (README): launches the app as the manifest declares it, waits for the first
 * page's weather and prints what the screen shows, one visible text per line. Not part of the
 * test run.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        final MainActivity activity = launch();
        // pageText yields an empty string while the page has no view, so this also waits for the
        // page itself to exist.
        waitUntil(() -> activity.getViewPager().getAdapter() != null
                && !pageText(activity, R.id.tvTemperature).isEmpty());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}

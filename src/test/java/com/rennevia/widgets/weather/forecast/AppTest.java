/*
 * Base for Robolectric tests of the whole app. StubServers start once per class, and before each
 * test JobIntentService's static enqueuer map is emptied. Helpers then launch the real launcher
 * activity, drive the main looper until a condition holds or the serial AsyncTask queue settles,
 * and read texts from the pager's current page or from the visible view tree. waitUntil is the
 * building block: idle and every wait for weather go through it.
 */
package com.rennevia.widgets.weather.forecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StubServers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the manifest declares it (its Application and launcher activity), with the
 * stand-in servers of stubs/server up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServers() {
        // Runs once before the tests of each subclass.
        StubServers.start();
    }

    /** A fresh process for each test: JobIntentService keeps the JobScheduler of the first context it saw. */
    @Before
    public void freshJobEnqueuers() throws Exception {
        // Reads a private static field by reflection; if the support library has no field of this
        // name, every test fails here with NoSuchFieldException.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    protected static Context context() {
        // Robolectric creates a new application for each test, so this is the running test's
        // instance.
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names, as a launcher would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch() throws Exception {
        // The launch intent names the activity declared as MAIN/LAUNCHER; with none declared it is
        // null and the next line throws.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Lets the main looper run (clock included) until the condition holds, for at most 75 s of its clock. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 1500 passes of 50 ms of looper time make the 75 s; the real 10 ms sleep gives background
        // threads time between passes.
        for (int i = 0; i < 1500; i++) {
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Checked only after a pass, so even a condition that already holds costs one 50 ms
            // pass.
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Lets the main looper run until the background loads (AsyncTasks, run one at a time) are done and drawn. */
    protected static void idle() throws Exception {
        // AsyncTask's default serial executor; its private mActive (the running task) and mTasks
        // (the queue) are read by reflection.
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        Field active = serial.getClass().getDeclaredField("mActive");
        Field queued = serial.getClass().getDeclaredField("mTasks");
        active.setAccessible(true);
        queued.setAccessible(true);
        Callable<Boolean> done = () -> {
            // Both fields are read under the executor's own lock, so the pair is not seen
            // half-updated between tasks.
            synchronized (serial) {
                return active.get(serial) == null && ((Collection<?>) queued.get(serial)).isEmpty();
            }
        };
        // Done once no load ran before a pass of the looper, and that pass started none.
        waitUntil(() -> {
            // If the looper pass schedules a task, the second check fails even when the first
            // passed, and the loop goes round again.
            boolean before = done.call();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return before && done.call();
        });
    }

    /** The view of the pager's current page (a HomeFragment). */
    protected static View currentPage(MainActivity activity) {
        ViewPager pager = activity.getViewPager();
        // getView is null until the fragment's view exists, which pageText checks for.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The text of a view on the current page. */
    protected static String pageText(MainActivity activity, int id) {
        View page = currentPage(activity);
        // A missing page gives an empty string, which the wait conditions read as not ready; a
        // page without this id would throw a NullPointerException.
        return page == null ? "" : ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The texts a user sees under this view: shown TextViews that lie on the screen. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks the ancestors, so an unshown view ends the walk for its whole
        // subtree.
        if (!view.isShown()) return texts;
        // getGlobalVisibleRect is false for a view lying entirely outside the visible area, such
        // as a pager page next to the current one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are walked depth-first in child order, so texts come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}

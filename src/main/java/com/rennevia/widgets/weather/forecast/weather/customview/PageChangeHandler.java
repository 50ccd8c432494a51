/*
 * Keeps the last selected position in currentPage so that, once scrolling goes idle, it can tell
 * whether the pager rests on a mirror page and jump off it. Selecting a real page posts the
 * fragment update. Mirror detection compares the adapter's page count with the address list size,
 * so the same instance works whether or not the adapter adds mirror pages.
 */
package com.rennevia.widgets.weather.forecast.weather.customview;

import android.support.v4.view.ViewPager;

import com.rennevia.widgets.weather.forecast.adapters.WeatherPagerAdapter;
import com.rennevia.widgets.weather.forecast.models.location.Address;

import java.util.ArrayList;

/**
 * Page listener of the home pager. A selected address page gets its address (title and weather)
 * through WeatherPagerAdapter.updateFragment, posted so that the page's fragment exists even when
 * the pager has not been laid out yet. Makes the circular paging wrap: once a swipe settles on the
 * mirror page before the first address (page 0) it jumps to the real last page, and on the mirror
 * after the last (count + 1) to page 1.
 */
public class PageChangeHandler implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private final WeatherPagerAdapter pagerAdapter;
    private final ArrayList<Address> addresses;
    /**
     * -1 before any selection; -1 is never a mirror, so an idle event before the first selection
     * does nothing.
     */
    private int currentPage = -1;

    public PageChangeHandler(ViewPager viewPager, WeatherPagerAdapter pagerAdapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // A mirror page gets no update: the jump made when scrolling settles selects a real page,
        // and that selection posts its own update.
        if (isMirror(position)) return;
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Only the page still shown is updated; a newer selection has posted its own.
                if (viewPager.getAdapter() == pagerAdapter && viewPager.getCurrentItem() == position)
                    pagerAdapter.updateFragment(position);
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only on IDLE, so the jump waits until the swipe has fully settled.
        if (state != ViewPager.SCROLL_STATE_IDLE || !isMirror(currentPage)) return;
        // With 3 addresses and 5 pages: resting on 0 jumps to 3, the last address; resting on 4
        // jumps to 1. Passing false makes the jump instant, and the resulting onPageSelected posts
        // the update for the real page.
        viewPager.setCurrentItem(currentPage == 0 ? addresses.size() : 1, false);
    }

    private boolean isMirror(int position) {
        int count = addresses.size();
        // If the adapter has no more pages than addresses there are no mirrors, and page 0 is an
        // ordinary address page.
        return pagerAdapter.getCount() > count && (position == 0 || position == count + 1);
    }
}

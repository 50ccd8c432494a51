/*
 * Backs a weather pager with one HomeFragment page per address. When there are two or more
 * addresses, it adds a mirror page at each end so the pager can wrap around. Page numbers are
 * mapped to address indexes, fragments are created lazily and cached by page number, and the
 * refresh methods push a new address into a page that already exists.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.rennevia.widgets.weather.forecast.fragments.HomeFragment;
import com.rennevia.widgets.weather.forecast.models.location.Address;

import java.util.ArrayList;

/**
 * This class is a specific FragmentStatePagerAdapter apply for Weather ViewPager. It
 * is created to work with a circular viewpager which can scroll indefinitely in
 * both direction.
 *
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<Address>();

    /* Cache of Fragments to only create it once */
    SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    /**
     * Fixed at true in the shown code; mirror pages are still added only when there is more than
     * one address.
     */
    private boolean circular = true;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;

        if (this.addresses == null) {
            this.addresses = new ArrayList<Address>();
        }
        prepareFragments();
    }

    private void prepareFragments() {
        // Every page key from 0 to the page count minus one is seeded with null, which getItem
        // treats as not yet created.
        fragments.clear();
        int count = addresses.size();
        if (circular && count > 1) {
            count = count + 2;
        }
        for (int i = 0; i < count; i++) {
            fragments.put(i, null);
        }
    }

    public int getRealPosition(int position) {
        int r = 0;
        int count = addresses.size();
        // With three addresses the pages are 0 to 4: page 0 maps to index 2, page 4 to index 0,
        // and page 2 to index 1.
        if (position == 0) {
            r = count - 1;
        } else if (position == count + 1) {
            r = 0;
        } else {
            r = position - 1;
        }
        return r;
    }

    @Override
    public Fragment getItem(int position) {
        int rPos = getRealPosition(position);
        // Each page builds its fragment once; the second argument is false only for page 1.
        if (fragments.get(position) == null) {
            fragments.put(position,
                    HomeFragment.newInstance(addresses.get(rPos), position != 1, rPos));
        }
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        int count = addresses.size();
        if (circular && count > 1) {
            count = count + 2;
        }
        return count;
    }

    @Override
    public Parcelable saveState() {
        // Returns null in place of the superclass's saved bundle, so no fragment state from this
        // adapter is kept in the saved state.
        return null;
    }

    public void refreshFragment(final int position) {
        int refreshPos = -1;
        boolean refresh = false;
        int count = addresses.size();
        if (position == 0) {
            refreshPos = count - 1;
            // A single address has no mirror pages (see getCount): its page 0 is the real one.
            refresh = !(circular && count > 1);
        } else if (position == count + 1) {
            refreshPos = 0;
        } else {
            refreshPos = position - 1;
            refresh = true;
        }
        // Mirror pages and pages never created are left untouched; the second argument is true
        // only when the address index is 0.
        if (fragments.get(position) != null && refresh) {
            HomeFragment f = (HomeFragment) fragments.get(position);
            f.updateAddress(addresses.get(refreshPos), refreshPos == 0);
        }
    }

    /**
     * Unlike refreshFragment, this also updates mirror pages.
     */
    public void updateFragment(final int position) {
        int refreshPos = 0;
        int count = addresses.size();
        if (position == 0) {
            refreshPos = count - 1;
        } else if (position == count + 1) {
            refreshPos = 0;
        } else {
            refreshPos = position - 1;
        }
        if (fragments.get(position) != null) {
            HomeFragment f = (HomeFragment) fragments.get(position);
            f.updateAddress(addresses.get(refreshPos), refreshPos == 0);
        }
    }

    /**
     * Returns the number of addresses.
     *
     * @return the address count
     */
    public int getAddressCount() {
        // Counts real addresses, not pages: three addresses give 3 here but 5 from getCount.
        if (addresses == null)
            return 0;
        return addresses.size();
    }
}

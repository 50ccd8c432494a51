/*
 * Stores saved places as a Gson-serialized ArrayList under one default preference key. Every
 * change reads the whole list, edits it and writes it back. The public methods are synchronized on
 * the class so these read-modify-write sequences don't interleave. addAddress assigns ids and
 * rejects duplicates; the two removals work by index or by formatted address.
 */
package com.rennevia.widgets.weather.forecast.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.rennevia.widgets.weather.forecast.models.location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the user saved, kept in order as one JSON list in the preferences. The current
 * location is not among them (ApplicationModules puts it in front).
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * The saved places in the order they were added; an empty list when none.
     */
    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<Address> getAddressList(Context context) {
        // A key never written yields null from the helper, which becomes a fresh empty list below.
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
        return list == null ? new ArrayList<Address>() : list;
    }

    private static void saveAddressList(Context context, List<Address> list) {
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    /**
     * Appends a place. A place whose formatted address is already saved is not added twice, and
     * false is returned.
     */
    public static synchronized boolean addAddress(Context context, Address address) {
        ArrayList<Address> list = getAddressList(context);
        // New ids are one above the largest saved id: saved ids 1, 4 and 2 give the new place id
        // 5, and an empty list gives 1.
        int id = 0;
        for (Address saved : list) {
            // Comparison ignores case, so "Paris" and "PARIS" count as the same place. Saved
            // entries without a formatted address never match.
            if (saved.getFormatted_address() != null
                    && saved.getFormatted_address().equalsIgnoreCase(address.getFormatted_address()))
                return false;
            id = Math.max(id, saved.getId());
        }
        address.setId(id + 1);
        // Saved places are never the current location or an ad slot, whatever the caller passed.
        address.isCurrentAddress = false;
        address.setAdView(false);
        list.add(address);
        saveAddressList(context, list);
        return true;
    }

    /**
     * Removes the place at this index of getAddressList; an index out of range changes nothing.
     */
    public static synchronized void removeDataBase(Context context, int position) {
        ArrayList<Address> list = getAddressList(context);
        // The position indexes this saved list only, without the current location that
        // ApplicationModules.getAddressList puts in front.
        if (position >= 0 && position < list.size()) {
            list.remove(position);
            saveAddressList(context, list);
        }
    }

    /**
     * Removes every saved place with this formatted address.
     */
    public static synchronized void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> list = getAddressList(context);
        ArrayList<Address> kept = new ArrayList<>();
        for (Address saved : list) {
            // Unlike addAddress, this match is case-sensitive.
            if (saved.getFormatted_address() == null || !saved.getFormatted_address().equals(formattedAddress))
                kept.add(saved);
        }
        if (kept.size() != list.size())
            saveAddressList(context, kept);
    }
}

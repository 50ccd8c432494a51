/*
 * Keeps two lists that are refilled in place. savedAddresses mirrors what Preference stores and
 * feeds the RecyclerView through LocationAdapter. foundAddresses holds the latest search answers
 * and feeds the ListView through AddressSearchAdapter. A search cancels any pending one by tag,
 * sends a geocode request, parses the JSON with Gson and shows either the places or a not-found or
 * failed message. Adding or deleting reloads the saved list from Preference and sets listChanged.
 * That flag then makes both a pick and a back press finish with RESULT_OK. Selection mode is
 * toggled from the menu, and back leaves it before closing the screen.
 */
package com.rennevia.widgets.weather.forecast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.adapters.AddressSearchAdapter;
import com.rennevia.widgets.weather.forecast.adapters.LocationAdapter;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.models.address.AddressLocation;
import com.rennevia.widgets.weather.forecast.models.address.CurrentLocation;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.network.BaseApplication;
import com.rennevia.widgets.weather.forecast.network.GeocodeRequest;
import com.rennevia.widgets.weather.forecast.network.RequestCallback;
import com.rennevia.widgets.weather.forecast.network.UrlBuilder;
import com.rennevia.widgets.weather.forecast.weather.ItemClickWithPositionListener;

import java.util.ArrayList;

/**
 * The saved places, opened by MainActivity for result 110: search a place by name (forward
 * geocoding through the relay) and add it, delete one (or, in selection mode, several), or pick
 * one. The result carries KEY_ADDRESS_LIST_BE_CHANGED when the saved list changed and
 * KEY_FORMATTED_ADDRESS for the picked place.
 */
public class MyLocationActivity extends AppCompatActivity implements LocationAdapter.LocationSelectionCallback {

    /**
     * One tag shared by every search request, so a new search and onDestroy can both cancel
     * whatever is still pending.
     */
    private static final String TAG_SEARCH = "SEARCH_ADDRESS";
    /**
     * Both lists are final and handed to the adapters once. They are refilled with clear then
     * addAll, so the adapters keep seeing the same objects.
     */
    private final ArrayList<Address> savedAddresses = new ArrayList<>();
    private final ArrayList<Address> foundAddresses = new ArrayList<>();
    private LocationAdapter locationAdapter;
    private AddressSearchAdapter searchAdapter;
    private EditText searchText;
    private TextView emptyText;
    private ListView searchList;
    /**
     * Set by any add or delete and never reset. It decides whether the result carries
     * KEY_ADDRESS_LIST_BE_CHANGED.
     */
    private boolean listChanged = false;
    private boolean selecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_my_location);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchText = (EditText) findViewById(R.id.et_search_location);
        emptyText = (TextView) findViewById(R.id.tv_search_empty);
        searchList = (ListView) findViewById(R.id.lv_search_location);

        searchAdapter = new AddressSearchAdapter(this, foundAddresses, new ItemClickWithPositionListener() {
            @Override
            public void onItemClick(View view, int position, boolean isLongClick) {
                // The position indexes foundAddresses, the list the search adapter shows.
                addAddress(foundAddresses.get(position));
            }
        });
        searchList.setAdapter(searchAdapter);

        // The adapter deletes by index from Preference, so it shows Preference's list in its order.
        savedAddresses.addAll(Preference.getAddressList(this));
        locationAdapter = new LocationAdapter(this, savedAddresses, false, new ItemClickWithPositionListener() {
            @Override
            public void onItemClick(View view, int position, boolean isLongClick) {
                // Picking a saved place ends the screen with that place as the result.
                selectAddress(savedAddresses.get(position));
            }
        }, this);
        RecyclerView savedList = (RecyclerView) findViewById(R.id.rv_my_location);
        savedList.setLayoutManager(new LinearLayoutManager(this));
        savedList.setAdapter(locationAdapter);

        findViewById(R.id.btn_search_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other editor actions return false
                // and keep their default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                search();
                return true;
            }
        });
    }

    private void search() {
        String query = searchText.getText().toString().trim();
        // Blank or whitespace-only input sends nothing and leaves the previous results and message
        // on screen.
        if (query.isEmpty()) return;
        emptyText.setVisibility(View.GONE);
        // Cancelling first means only the latest query's answer reaches showResults. Otherwise a
        // slower, older answer could overwrite newer results.
        BaseApplication.getInstance().getRequestQueue().cancelAll(TAG_SEARCH);
        new GeocodeRequest().request(UrlBuilder.buildAddressGeocodeUrl(query), TAG_SEARCH, false,
                new RequestCallback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        // A failed request passes null straight on. A successful one still gives
                        // null when its body does not parse, and both cases show the failure
                        // message.
                        showResults(success ? parseAddresses(String.valueOf(result)) : null);
                    }
                });
    }

    /**
     * The places of a geocoding answer (an empty list for ZERO_RESULTS), or null when it is not one.
     */
    private ArrayList<Address> parseAddresses(String response) {
        try {
            CurrentLocation answer = new Gson().fromJson(response, CurrentLocation.class);
            ArrayList<Address> list = new ArrayList<>();
            // A parsed answer with no results array gives an empty list, which shows as not found.
            if (answer != null && answer.getResults() != null) {
                for (AddressLocation place : answer.getResults()) {
                    // Places without a geometry or location are skipped. So an answer whose
                    // results all lack coordinates ends as an empty list, shown as not found
                    // rather than failed.
                    if (place.geometry == null || place.geometry.getLocation() == null) continue;
                    Address address = new Address();
                    address.setFormatted_address(place.getFormatted_address());
                    address.setGeometry(place.geometry);
                    list.add(address);
                }
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null means the search failed; an empty list that nothing was found.
     */
    private void showResults(ArrayList<Address> found) {
        // Clearing before the refill stops results piling up across searches. For example, found =
        // null empties the list, hides it and shows places_search_failed.
        foundAddresses.clear();
        if (found != null) foundAddresses.addAll(found);
        searchAdapter.notifyDataSetChanged();
        searchList.setVisibility(foundAddresses.isEmpty() ? View.GONE : View.VISIBLE);
        if (foundAddresses.isEmpty()) {
            emptyText.setText(found == null ? R.string.places_search_failed : R.string.places_not_found);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void addAddress(Address address) {
        // When Preference.addAddress returns false, the saved list and listChanged stay as they
        // are and the already-saved toast is shown instead.
        if (Preference.addAddress(this, address)) {
            onSelectionChanged();
        } else {
            Toast.makeText(this, R.string.places_already_saved, Toast.LENGTH_SHORT).show();
        }
        // Either way the query and results are cleared, so the screen goes back to showing only
        // the saved list.
        searchText.setText("");
        foundAddresses.clear();
        searchAdapter.notifyDataSetChanged();
        searchList.setVisibility(View.GONE);
    }

    /**
     * The saved places changed (added here, or deleted by the adapter): shows them again from
     * Preference.
     */
    @Override
    public void onSelectionChanged() {
        listChanged = true;
        // The list is reloaded from Preference rather than patched, so its order matches the
        // indexes the adapter deletes by.
        savedAddresses.clear();
        savedAddresses.addAll(Preference.getAddressList(this));
        locationAdapter.notifyDataSetChanged();
    }

    private Intent resultData() {
        Intent data = new Intent();
        // The extra is only put when true; its absence means the saved list did not change.
        if (listChanged) data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        return data;
    }

    private void selectAddress(Address address) {
        Intent data = resultData();
        // A pick also carries the changed flag, so adding a place and then picking one reports
        // both.
        data.putExtra("KEY_FORMATTED_ADDRESS", address.getFormatted_address());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_location, menu);
        // The menu follows selecting. invalidateOptionsMenu in setSelecting reruns this method
        // after each switch, flipping the title and showing or hiding delete.
        menu.findItem(R.id.action_select_places).setTitle(selecting ? R.string.Cancel : R.string.places_select);
        menu.findItem(R.id.action_delete_places).setVisible(selecting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select_places) {
            setSelecting(!selecting);
            return true;
        }
        if (item.getItemId() == R.id.action_delete_places) {
            // In selection mode the adapter's dialog deletes every selected place.
            if (!locationAdapter.isSelectionEmpty()) locationAdapter.confirmDelete(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the list into or out of selection mode; either way the selection is cleared.
     */
    private void setSelecting(boolean enabled) {
        selecting = enabled;
        locationAdapter.setMultiSelect(enabled);
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // The first back only leaves selection mode and stays on the screen; a later back closes
        // it.
        if (selecting) {
            setSelecting(false);
            return;
        }
        // Without a change no result is set here, so the caller gets the activity's default
        // result.
        if (listChanged) setResult(RESULT_OK, resultData());
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels a search still in flight so its callback cannot update the views of a destroyed
        // screen.
        BaseApplication.getInstance().getRequestQueue().cancelAll(TAG_SEARCH);
        super.onDestroy();
    }
}

/*
 * Shows saved addresses in two modes. In normal mode each row has a delete button, and a tap
 * reports the row's index to the listener. In multi-select mode the button is hidden, and a tap
 * toggles the row's formatted address in a selection list that is highlighted on rebind. Deletions
 * go through a confirmation dialog, update stored data through Preference, and end by telling the
 * selection callback.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.database.Preference;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.weather.ItemClickWithPositionListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    public interface LocationSelectionCallback {
        void onSelectionChanged();
    }

    private boolean multiSelect = false;
    private Context context;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Selection is keyed by formatted address, not position, so two rows with the same text are
     * selected and deselected together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private ItemClickWithPositionListener weatherNavigator;
    private LocationSelectionCallback selectionCallback;

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean multiSelect,
                           ItemClickWithPositionListener listener, LocationSelectionCallback callback) {
        this.context = context;
        this.addresses = addresses;
        this.multiSelect = multiSelect;
        this.weatherNavigator = listener;
        this.selectionCallback = callback;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    public void setSelectedAddresses(List<String> selected) {
        // Stores the caller's list itself, so later toggles and clears change that same list.
        this.selectedAddresses = selected;
    }

    public void setMultiSelect(boolean enabled) {
        this.multiSelect = enabled;
        // Switching mode in either direction drops the current selection and rebinds every row, so
        // the delete buttons and highlights match the new mode.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public LocationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(itemView);
    }

    public void bindItem(LocationViewHolder holder, final int position) {
        // The background is reset to transparent first because a recycled row may still carry the
        // highlight from another address.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));

        if (multiSelect) {
            holder.deleteButton.setVisibility(View.GONE);
            // Highlighting works by text match: a row whose formatted address is in the selection
            // gets the light blue background.
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        holder.addressText.setText(addresses.get(position).getFormatted_address());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position);
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time, not at bind time, so a mode change takes effect at
                // once for listeners already set.
                if (multiSelect) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    weatherNavigator.onItemClick(v, position, false);
                }
            }
        });
    }

    private void toggleSelection(String address) {
        if (selectedAddresses.contains(address)) {
            selectedAddresses.remove(address);
        } else {
            selectedAddresses.add(address);
        }
        // Rebinds all rows rather than one, since each row's highlight depends on the selection
        // list.
        notifyDataSetChanged();
    }

    public void confirmDelete(final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.dialog_delete_address);
        dialogBuilder.setMessage(R.string.dialog_msg_delete_address);

        dialogBuilder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The action follows the mode when the button is pressed: in multi-select mode
                // every selected address is deleted and position is ignored.
                if (multiSelect) {
                    deleteSelected();
                } else {
                    deleteAddress(position);
                }
            }
        });

        dialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.show();
    }

    private void deleteSelected() {
        // Each selected formatted address is passed to Preference.removeAddressInDB one at a time,
        // and then the selection is emptied.
        for (int i = 0; i < selectedAddresses.size(); ++i) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        selectionCallback.onSelectionChanged();
    }

    private void deleteAddress(int position) {
        // The list entry and the stored entry are removed by the same index, so both must be in
        // the same order for the right record to go.
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        // Rebinding the rows from position onward refreshes their click listeners, whose captured
        // positions would otherwise be one too high after the removal; for example, deleting index
        // 1 of 4 leaves the old index 2 row at index 1.
        notifyItemRangeChanged(position, addresses.size());
        selectionCallback.onSelectionChanged();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteButton;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            container = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}

/*
 * Lists address search results as rows of formatted-address text. Each row keeps a cached holder
 * in the view's tag, and a tap on a row reports its index to the listener with false as the third
 * argument.
 */
package com.rennevia.widgets.weather.forecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennevia.widgets.weather.forecast.R;
import com.rennevia.widgets.weather.forecast.models.location.Address;
import com.rennevia.widgets.weather.forecast.weather.ItemClickWithPositionListener;

import java.util.ArrayList;

public class AddressSearchAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up once the
     * list redraws.
     */
    private ArrayList<Address> addresses;
    private ItemClickWithPositionListener weatherNavigator;

    public AddressSearchAdapter(Context context, ArrayList<Address> addresses,
                                 ItemClickWithPositionListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.weatherNavigator = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids do not stay stable when the list changes.
        return position;
    }

    public class SearchResultViewHolder {
        LinearLayout itemLayout = null;
        TextView addressText = null;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        SearchResultViewHolder holder;
        // A null view means there is no row to recycle: inflate one, look up its two child views
        // once and keep them in the tag so later bindings skip findViewById.
        if (view == null) {
            holder = new SearchResultViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_search_location, null);

            holder.addressText = (TextView) view.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_item_search);
            view.setTag(holder);
        } else {
            holder = (SearchResultViewHolder) view.getTag();
        }

        final Address address = addresses.get(position);
        holder.addressText.setText(address.getFormatted_address());
        // The listener is set on every binding, because a recycled row may last have shown a
        // different position.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weatherNavigator.onItemClick(v, position, false);
            }
        });
        return view;
    }
}

/*
 * Declares one callback with the clicked view, its adapter position and whether the press was
 * long.
 */
package com.rennevia.widgets.weather.forecast.weather;

import android.view.View;

/**
 * Click on a list item at an adapter position.
 */
public interface ItemClickWithPositionListener {

    void onItemClick(View view, int position, boolean isLongClick);
}

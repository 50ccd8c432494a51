/*
 * Declares one callback for a plain item click, with isLongClick telling a long press apart.
 */
package com.rennevia.widgets.weather.forecast.weather;

import android.view.View;

/**
 * Click on an item that needs no position (a row, a button).
 */
public interface ItemClickListener {

    void onItemClick(View view, boolean isLongClick);
}

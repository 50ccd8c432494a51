/*
 * Declares one callback that reports the touched view and its adapter position.
 */
package com.rennevia.widgets.weather.forecast.weather;

import android.view.View;

/**
 * Touch on a list item at an adapter position, before the click is decided.
 */
public interface ItemTouchListener {

    void onItemTouch(View view, int position);
}

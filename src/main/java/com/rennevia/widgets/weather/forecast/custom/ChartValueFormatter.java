/*
 * Turns each chart point into a whole-number label with a degree sign, ignoring the entry, data
 * set and viewport it is given.
 */
package com.rennevia.widgets.weather.forecast.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels the hourly temperature chart's points: the value rounded, with a degree sign ("21°").
 */
public class ChartValueFormatter implements IValueFormatter {

    /**
     * The context is accepted but not kept, because the labels depend only on the value.
     */
    public ChartValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Math.round on a float rounds half up to an int: 20.5 gives 21 and -0.5 gives 0.
        return Math.round(value) + "\u00b0";
    }
}

// Replacement for MPAndroidChart's LineDataSet: one line's points and how the chart draws them (sizes in dp).
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private List<Entry> values;
    private final String label;
    private AxisDependency axisDependency = AxisDependency.LEFT;
    private Mode mode = Mode.LINEAR;
    private int color = ColorTemplate.getHoloBlue(), circleColor = color, fillColor = color, fillAlpha = 85;
    private int highLightColor = Color.BLACK, valueTextColor = Color.BLACK;
    private float lineWidth = 1f, circleRadius = 4f, valueTextSize = 9f;
    private Drawable fillDrawable;
    private IValueFormatter valueFormatter;
    private boolean drawValues = true, drawCircles = true, drawCircleHole = true, drawFilled = false;
    private boolean highlightEnabled = true, drawIcons = true;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() { return values; }
    public void setValues(List<Entry> values) { this.values = values; }
    public String getLabel() { return label; }
    public AxisDependency getAxisDependency() { return axisDependency; }
    public void setAxisDependency(AxisDependency dependency) { axisDependency = dependency; }
    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    /**
     * Kept in dp as given; MPAndroidChart clamps the width to 0-10 and converts it to pixels.
     */
    public void setLineWidth(float width) { lineWidth = width; }

    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public float getCircleRadius() { return circleRadius; }
    /**
     * Any radius is kept here; MPAndroidChart ignores radii under 1 and stores the rest in pixels.
     */
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public int getCircleColor() { return circleColor; }
    public void setCircleColor(int color) { circleColor = color; }

    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setDrawFilled(boolean enabled) { drawFilled = enabled; }
    public int getFillColor() { return fillColor; }
    /** Fills with a plain color; replaces a fill drawable. */
    public void setFillColor(int color) { fillColor = color; fillDrawable = null; }
    public int getFillAlpha() { return fillAlpha; }
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    public Drawable getFillDrawable() { return fillDrawable; }
    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }

    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public IValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(IValueFormatter formatter) { valueFormatter = formatter; }
    public int getValueTextColor() { return valueTextColor; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextSize(float size) { valueTextSize = size; }

    /** Highlighting follows touches, which the stand-in chart does not take: kept as set. */
    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
    public void setHighLightColor(int color) { highLightColor = color; }
    /** Entries here carry no icons: kept as set. */
    public void setDrawIcons(boolean enabled) { drawIcons = enabled; }
}

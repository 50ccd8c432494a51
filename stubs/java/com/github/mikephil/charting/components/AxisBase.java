// Replacement for MPAndroidChart's AxisBase: lines, grid and the shown range of an axis.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    private boolean drawGridLines = true, drawAxisLine = true, granularityEnabled = false;
    private Float axisMinimum, axisMaximum;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return drawAxisLine; }
    /** With granularity on, labels and grid lines are at least 1 apart. */
    public void setGranularityEnabled(boolean enabled) { granularityEnabled = enabled; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public void setAxisMaximum(float max) { axisMaximum = max; }

    /** The shown range: the bounds set on the axis, else the data's with 10% room on either side. */
    public float[] range(float dataMin, float dataMax) {
        float space = dataMax > dataMin ? (dataMax - dataMin) * 0.1f : 1f;
        float min = axisMinimum != null ? axisMinimum : dataMin - space;
        float max = axisMaximum != null ? axisMaximum : dataMax + space;
        return new float[]{min, max > min ? max : min + 1f};
    }

    /** Distance between labels: about five steps over the range, rounded to 1, 2, 5 or 10 times a power of ten. */
    public float labelStep(float min, float max) {
        double raw = (max - min) / 5.0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = magnitude * (raw / magnitude > 5 ? 10 : raw / magnitude > 2 ? 5 : raw / magnitude > 1 ? 2 : 1);
        // Granularity is fixed at 1 here; MPAndroidChart uses the value given to setGranularity,
        // which defaults to 1.
        return (float) (granularityEnabled ? Math.max(step, 1) : step);
    }
}

// Replacement for MPAndroidChart's LineData: the chart's data sets and their bounds.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private float xMin, xMax;
    private final float[] yMin = new float[2], yMax = new float[2];

    public LineData(ILineDataSet... dataSets) { this(new ArrayList<>(Arrays.asList(dataSets))); }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public List<ILineDataSet> getDataSets() { return dataSets; }
    public int getDataSetCount() { return dataSets.size(); }

    /** The set at the index, or null when there is none. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** Recomputes the bounds after the sets' values changed. */
    public void notifyDataChanged() {
        xMin = yMin[0] = yMin[1] = Float.MAX_VALUE;
        xMax = yMax[0] = yMax[1] = -Float.MAX_VALUE;
        for (ILineDataSet s : dataSets) {
            LineDataSet set = (LineDataSet) s;
            int axis = set.getAxisDependency().ordinal();
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin[axis] = Math.min(yMin[axis], e.getY());
                yMax[axis] = Math.max(yMax[axis], e.getY());
            }
        }
    }

    public float getXMin() { return xMin; }
    public float getXMax() { return xMax; }
    /** Float.MAX_VALUE when no set is on that axis. */
    public float getYMin(AxisDependency axis) { return yMin[axis.ordinal()]; }
    /**
     * Gives -Float.MAX_VALUE when no set is on that axis; MPAndroidChart falls back to the other
     * axis's maximum, as it does for the minimum.
     */
    public float getYMax(AxisDependency axis) { return yMax[axis.ordinal()]; }

    public void setHighlightEnabled(boolean enabled) {
        for (ILineDataSet set : dataSets) ((LineDataSet) set).setHighlightEnabled(enabled);
    }

    public void setValueTextColor(int color) {
        for (ILineDataSet set : dataSets) ((LineDataSet) set).setValueTextColor(color);
    }

    public void setValueTextSize(float size) {
        for (ILineDataSet set : dataSets) ((LineDataSet) set).setValueTextSize(size);
    }
}

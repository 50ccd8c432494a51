// Replacement for MPAndroidChart's ILineDataSet: the type line data lists its sets under (LineDataSet is its one implementation here).
package com.github.mikephil.charting.interfaces.datasets;

/**
 * Empty, unlike MPAndroidChart's interface, which declares the data set's getters.
 */
public interface ILineDataSet {
}

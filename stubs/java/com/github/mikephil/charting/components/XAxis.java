// Replacement for MPAndroidChart's XAxis: the bottom axis of the line chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}

// Replacement for MPAndroidChart's Description: the app only switches it off, so the chart draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

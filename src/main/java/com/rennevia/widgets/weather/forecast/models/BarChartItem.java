/*
 * Carries one bar's progress value with its min and max bounds; progressMax stays 0 because the
 * constructor never sets it.
 */
package com.rennevia.widgets.weather.forecast.models;

public class BarChartItem {

	public int progress = 0;
	public int progressMax = 0;
	public int min = 0;
	public int max = 0;
	
	public BarChartItem(int progress, int min, int max) {
		super();
		this.progress = progress;
		this.min = min;
		this.max = max;
	}
}

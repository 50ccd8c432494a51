/*
 * Pairs a minimum and a maximum temperature as ints, both set through the constructor.
 */
package com.rennevia.widgets.weather.forecast.models.radar;

public class RadarModel {
	public int minTemperature = 0;
	public int maxTemperature = 0;
	
	public RadarModel(int minTemperature, int maxTemperature) {
		this.minTemperature = minTemperature;
		this.maxTemperature = maxTemperature;
	}
}

/*
 * Holds the chosen temperature and wind speed units as strings, which default to "C" and "Kmh"
 * when the no-argument constructor is used.
 */
package com.rennevia.widgets.weather.forecast.models;

public class AppSettings {

	public String temperature = "C";
	public String windSpeed = "Kmh";
	
	public AppSettings() {
		
	}
	
	public AppSettings(String temperature, String windSpeed) {
		super();
		this.temperature = temperature;
		this.windSpeed = windSpeed;
	}
	
	
}

/*
 * Serializable place that keeps its coordinates as strings defaulting to "0", plus a full and a
 * short address name.
 */
package com.rennevia.widgets.weather.forecast.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {

	public String latitude = "0";
	public String longitude = "0";
	public String full_address_name = "";
	public String short_address_name = "";
	
	public GeoPlace() {
		
	}
	
	
}

/*
 * Carries a formatted address, its address components and its geometry as public serializable
 * fields. The address starts as an empty string, the component list empty, and geometry null.
 */
package com.rennevia.widgets.weather.forecast.models.address;

import com.rennevia.widgets.weather.forecast.models.location.Geometry;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressLocation implements Serializable {

	public String formatted_address = "";
	public ArrayList<Components> address_components = new ArrayList<Components>();
	public Geometry geometry;

	public String getFormatted_address() {
		return formatted_address;
	}
}

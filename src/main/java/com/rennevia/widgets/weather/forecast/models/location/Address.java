/*
 * Serializable address entry with an id, a formatted address, a Geometry, country and city strings
 * and two flags, isAdView and isCurrentAddress. Country and city start empty while the formatted
 * address and geometry start null.
 */
package com.rennevia.widgets.weather.forecast.models.location;

import java.io.Serializable;

public class Address implements Serializable{
	
	private int id;
	private boolean isAdView = false;
	private String formatted_address;
	private Geometry geometry;
    public boolean isCurrentAddress = false;
	
	public String country = "";
	public String city = "";
	
	public Address() {
		
	}
	
	/**
	 * Sets only the formatted address and isAdView, leaving id at 0, geometry null and
	 * isCurrentAddress false.
	 */
	public Address(String formatted_address, boolean isAdView) {
		this.formatted_address = formatted_address;
		this.isAdView = isAdView;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public boolean isAdView() {
		return isAdView;
	}

	public void setAdView(boolean isAdView) {
		this.isAdView = isAdView;
	}

	public String getFormatted_address() {
		return formatted_address;
	}

	public void setFormatted_address(String formatted_address) {
		this.formatted_address = formatted_address;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

}

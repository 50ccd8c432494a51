/*
 * Serializable record of a well-known city: address, search, city and country names, coordinates
 * and a selected flag, all starting empty, zero or false.
 */
package com.rennevia.widgets.weather.forecast.models;

import java.io.Serializable;

public class FamousCity implements Serializable{
	public String address_name = "";
	public String search_name = "";
	public String city_name = "";
	public String country_name = "";
	public double latitude = 0.0d;
	public double longitude = 0.0d;
	public boolean selected = false;
}

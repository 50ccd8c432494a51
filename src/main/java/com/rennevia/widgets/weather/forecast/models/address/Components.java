/*
 * One address component: its long and short names and the type strings attached to it.
 */
package com.rennevia.widgets.weather.forecast.models.address;

import java.util.ArrayList;

public class Components {

	public String long_name = "";
	public String short_name = "";
	public ArrayList<String> types = new ArrayList<String>();
}

/*
 * Enumerates the four pressure units, each holding its raw unit string; getList turns every
 * constant into a display label through WeatherUtils.getLabel in declaration order, so a list
 * position matches the constant's ordinal (hPa is at 2).
 */
package com.rennevia.widgets.weather.forecast.models;

import android.content.Context;

import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
	mmHg("mmHg"), inHg("inHg"), hPa("hPa"), mbar("mbar");
	
	protected String value = "";	
	public String getValue() {
		return value;
	}
	
	Pressure(String value) {
		this.value = value;
	}
	
	public static List<String> getList(Context context) {
		List<String> list = new ArrayList<String>();
		for(Pressure pr : Pressure.values()) {
			list.add(WeatherUtils.getLabel(context, pr));
		}
		return list;
	}
}

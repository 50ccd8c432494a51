/*
 * Enumerates precipitation units, each holding its raw unit string; getList turns every constant
 * into a display label through WeatherUtils.getLabel in declaration order, so a list position
 * matches the constant's ordinal (0 for mm, 1 for in).
 */
package com.rennevia.widgets.weather.forecast.models;

import android.content.Context;

import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
	mm("mm"), in("in");
	
	protected String value = "";	
	public String getValue() {
		return value;
	}
	
	Precipitation(String value) {
		this.value = value;
	}
	
	public static List<String> getList(Context context) {
		List<String> list = new ArrayList<String>();
		for(Precipitation pre : Precipitation.values()) {
			list.add(WeatherUtils.getLabel(context, pre));
		}
		return list;
	}
}

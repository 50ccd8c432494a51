/*
 * Enumerates the five wind speed units, each holding its raw unit string; getList turns every
 * constant into a display label through WeatherUtils.getLabel in declaration order, so a list
 * position matches the constant's ordinal (Kmh is at 1).
 */
package com.rennevia.widgets.weather.forecast.models;

import android.content.Context;

import com.rennevia.widgets.weather.forecast.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
	Mph("Mph"), Kmh("Kmh"), Ms("Ms"), Knot("Knot"), Fts("Fts");
	
	protected String value = "";	
	public String getValue() {
		return value;
	}
	
	WindSpeed(String value) {
		this.value = value;
	}
	
	public static List<String> getList(Context context) {
		List<String> list = new ArrayList<String>();
		for(WindSpeed ws : WindSpeed.values()) {
			list.add(WeatherUtils.getLabel(context, ws));
		}
		return list;
	}
}

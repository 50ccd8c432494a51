/*
 * Lists the app's event kinds; its single value signals that the weather news status changed.
 */
package com.rennevia.widgets.weather.forecast.models;

public enum Event {
	WEATHER_NEWS_STATUS_CHANGED
}

/*
 * Single callback through which a request reports a success flag and an untyped result, which the
 * shown callers turn into text with String.valueOf.
 */
package com.rennevia.widgets.weather.forecast.network;

public interface RequestCallback {
	public void onResult(boolean success, Object result);
}

/*
 * Receives each request's outcome: the raw response and an update-time string on success, or an
 * error code (the shown callers always use -101) and a message on failure.
 */
package com.rennevia.widgets.weather.forecast.network;

public interface WeatherListener {
	void onSuccess(RequestType requestType, String response, String updateTime);
	void onError(RequestType requestType, int errorCode, String message);
}

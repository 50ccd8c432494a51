/*
 * Sends GET requests through Volley and reports each outcome exactly once. request folds Volley's
 * success and error listeners into one RequestCallback that gets a flag and a raw result. send
 * folds that again into WeatherListener, turning every failure into error code -101 with the
 * error's text.
 */
package com.rennevia.widgets.weather.forecast.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class GeocodeRequest {

    public void request(String url, String tag, boolean shouldCache, final RequestCallback callback) {
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        callback.onResult(true, response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(false, error);
                    }
                });
        // When shouldCache is false, Volley's response cache is not used; the tag labels the
        // request in the app's queue.
        request.setShouldCache(shouldCache);
        BaseApplication.getInstance().addToRequestQueue(request, tag);
    }

    public void send(String url, String tag, boolean shouldCache, final WeatherListener listener,
                     final RequestType requestType) {
        request(url, tag, shouldCache, new RequestCallback() {

            @Override
            public void onResult(boolean success, Object result) {
                // Success always passes an empty updateTime. A failure carries String.valueOf of
                // the VolleyError, not an HTTP status.
                if (success)
                    listener.onSuccess(requestType, String.valueOf(result), "");
                else
                    listener.onError(requestType, -101, String.valueOf(result));
            }
        });
    }
}

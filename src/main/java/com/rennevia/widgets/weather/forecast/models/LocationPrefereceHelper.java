/*
 * Saves and reads one location position as an int through PreferenceHelper under the key
 * "POSITION"; every call needs a Context, and a read before any save returns whatever
 * PreferenceHelper yields for a missing key.
 */
package com.rennevia.widgets.weather.forecast.models;

import android.content.Context;

import com.rennevia.widgets.weather.forecast.database.PreferenceHelper;

public class LocationPrefereceHelper {
	
	//SPR_NAME
	final static String SPR_NAME_POSITION = "POSITION";
	
	public void setLocationPosition(int position, Context context) {		
		PreferenceHelper.saveIntSPR(SPR_NAME_POSITION, position, context);
	}
	
	public int getLocationPosition(Context context) {
		return PreferenceHelper.getIntSPR(SPR_NAME_POSITION, context);
	}	

}

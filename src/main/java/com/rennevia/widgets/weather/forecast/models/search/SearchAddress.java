/*
 * Serializable search response: a key string and a list of SearchAddressEntity results that is
 * null until assigned.
 */
package com.rennevia.widgets.weather.forecast.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
	public String key = "";
    public List<SearchAddressEntity> results;


}

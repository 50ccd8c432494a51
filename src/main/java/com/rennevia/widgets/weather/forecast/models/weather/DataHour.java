/*
 * One hour's forecast entry, carrying only the fields it inherits from Currently.
 */
package com.rennevia.widgets.weather.forecast.models.weather;

public class DataHour extends Currently {
}

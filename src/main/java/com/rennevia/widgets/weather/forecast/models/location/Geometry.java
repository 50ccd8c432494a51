/*
 * Wraps a single Location so that coordinates sit one level down, as geometry.location. The
 * no-argument constructor leaves it null.
 */
package com.rennevia.widgets.weather.forecast.models.location;

import java.io.Serializable;

public class Geometry implements Serializable {

	private Location location;

	public Geometry() {

	}

	public Geometry(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}

package com.welrania.utils.geotools;

import org.locationtech.jts.geom.Coordinate;

/**
 * Leaves coordinates as they are; used where no coordinate reference systems are set.
 */
public class IdentityTransformation implements CoordinateTransformation {

	@Override
	public void reproject(double x, double y, Coordinate result) {
		// Only x and y are set; z of result stays as it was.
		result.x = x;
		result.y = y;
	}

	/**
	 * Keeps no state, so the same instance serves every thread.
	 */
	@Override
	public IdentityTransformation clone() {
		return this;
	}
}

package com.welrania.utils.geotools;

import org.locationtech.jts.geom.Coordinate;

/**
 * Transforms coordinates from one coordinate reference system into another. Geographic coordinates
 * are given as x = longitude, y = latitude in degrees.
 * <p>
 * An instance may keep state between calls and is then not safe for several threads at once; each
 * thread uses its own {@link #clone()}.
 */
public interface CoordinateTransformation extends Cloneable {

	/**
	 * Transforms (x, y) and stores the result in the x and y of {@code result}.
	 *
	 * @throws RuntimeException if the point cannot be transformed
	 */
	void reproject(double x, double y, Coordinate result);

	/**
	 * @return (x, y) transformed, as a new coordinate
	 * @throws RuntimeException if the point cannot be transformed
	 */
	default Coordinate transform(double x, double y) {
		// A new coordinate per call, so no result is shared between calls.
		Coordinate c = new Coordinate();
		// reproject sets only x and y, so z keeps the value Coordinate's constructor gives it.
		reproject(x, y, c);
		return c;
	}

	/**
	 * @return a transformation doing the same, for use by another thread
	 */
	CoordinateTransformation clone();
}

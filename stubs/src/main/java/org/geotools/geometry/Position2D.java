package org.geotools.geometry;

import org.geotools.api.geometry.Position;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for GeoTools' {@code org.geotools.geometry.Position2D} (GeoTools is served by no registry
 * here): a two-dimensional position.
 */
public class Position2D implements Position {

	private final double x;
	private final double y;

	/**
	 * @param crs the system of the position, or null where it is not known; no caller reads it back,
	 *            so it is not kept
	 */
	public Position2D(CoordinateReferenceSystem crs, double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public double[] getCoordinate() {
		return new double[] { x, y };
	}

	@Override
	public String toString() {
		return "POSITION(" + x + " " + y + ")";
	}
}

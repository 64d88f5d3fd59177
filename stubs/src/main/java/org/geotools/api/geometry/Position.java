package org.geotools.api.geometry;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.geometry.Position} (GeoTools is served by no
 * registry here): a position given by its ordinates.
 */
public interface Position {

	/**
	 * @return a copy of the ordinates, x first
	 */
	double[] getCoordinate();
}

package com.welrania.utils.data.coords;

/**
 * A point in the plane, given by its x- and y-coordinate in the coordinate system of the data it
 * belongs to.
 */
public interface Coord {

	/**
	 * The coordinates are in the data's own system. CoordUtils treats them as plain Euclidean.
	 */
	public double getX();

	public double getY();

}

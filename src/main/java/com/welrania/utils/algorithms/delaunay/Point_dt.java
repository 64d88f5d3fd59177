package com.welrania.utils.algorithms.delaunay;

/**
 * A point of a {@link Delaunay_Triangulation}. Only x and y take part in the triangulation.
 */
public class Point_dt {

	private final double x;
	private final double y;
	/**
	 * Carried along but ignored by the triangulation; circumcentres and helper corners get 0.
	 */
	private final double z;

	public Point_dt(final double x, final double y, final double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double x() {
		return this.x;
	}

	public double y() {
		return this.y;
	}

	public double z() {
		return this.z;
	}

}

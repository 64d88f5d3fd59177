package com.welrania.utils.data.coords;

/**
 * Collects points and keeps the smallest axis-parallel box holding all of them. Before the first
 * point is added, the minimums are positive and the maximums negative infinity.
 */
public class BoundingBoxCalculator {

	private double minX = Double.POSITIVE_INFINITY;
	private double minY = Double.POSITIVE_INFINITY;
	private double maxX = Double.NEGATIVE_INFINITY;
	private double maxY = Double.NEGATIVE_INFINITY;

	public void addPoint(final double x, final double y) {
		// Separate ifs, not else-if, so the first point sets both minimum and maximum. A NaN fails
		// every comparison and changes nothing.
		if (x < this.minX) {
			this.minX = x;
		}
		if (x > this.maxX) {
			this.maxX = x;
		}
		if (y < this.minY) {
			this.minY = y;
		}
		if (y > this.maxY) {
			this.maxY = y;
		}
	}

	public double getMinX() {
		return this.minX;
	}

	public double getMinY() {
		return this.minY;
	}

	public double getMaxX() {
		return this.maxX;
	}

	public double getMaxY() {
		return this.maxY;
	}

}

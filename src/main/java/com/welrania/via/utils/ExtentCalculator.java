package com.welrania.via.utils;

/**
 * Finds the bounding box of the points added. Before the first point the minimums are positive and
 * the maximums negative infinity.
 */
public class ExtentCalculator {

	private double minX = Double.POSITIVE_INFINITY;
	private double minY = Double.POSITIVE_INFINITY;
	private double maxX = Double.NEGATIVE_INFINITY;
	private double maxY = Double.NEGATIVE_INFINITY;

	public void addPoint(final double x, final double y) {
		// The first point sets both min and max, because every number beats the infinite start
		// values. NaN compares false, so a NaN coordinate never changes the box.
		if (x < minX) {
			minX = x;
		}
		if (x > maxX) {
			maxX = x;
		}
		if (y < minY) {
			minY = y;
		}
		if (y > maxY) {
			maxY = y;
		}
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}
}

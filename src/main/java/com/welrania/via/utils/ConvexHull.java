package com.welrania.via.utils;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Collects points and gives the convex hull around them (through JTS), for example to outline the
 * area a layer covers.
 */
public class ConvexHull {

	private final List<Coordinate> points = new ArrayList<>();

	public void addPoint(final double x, final double y) {
		points.add(new Coordinate(x, y));
	}

	/**
	 * The corners of the hull in order around it, each once (the ring is not closed by repeating
	 * the first corner). One point gives that point, points on one line the two ends of the line,
	 * no points no corners.
	 */
	public PointIterator getHull() {
		final Coordinate[] corners = new org.locationtech.jts.algorithm.ConvexHull(points.toArray(new Coordinate[0]), new GeometryFactory())
				.getConvexHull().getCoordinates();
		int n = corners.length;
		// JTS gives a polygon hull as a closed ring whose last corner repeats the first, so that
		// copy is dropped. A single point or the two ends of a line never repeat, so their count
		// stays as is.
		if (n > 1 && corners[0].equals2D(corners[n - 1])) {
			n--;
		}
		return new PointIterator(corners, n);
	}

	/**
	 * Goes through the corners of a hull: {@link #next()} moves to the next corner, whose
	 * coordinates {@link #x()} and {@link #y()} then give.
	 */
	public static class PointIterator {
		private final Coordinate[] corners;
		private final int count;
		/**
		 * This starts before the first corner, so next() must be called before x() or y() is read.
		 */
		private int index = -1;

		PointIterator(final Coordinate[] corners, final int count) {
			this.corners = corners;
			this.count = count;
		}

		public int pointsCount() {
			return count;
		}

		public boolean hasNext() {
			return index + 1 < count;
		}

		public void next() {
			index++;
		}

		public double x() {
			// This is valid only after next() while index < count. The array may hold one more
			// corner (the repeated one) beyond count.
			return corners[index].x;
		}

		public double y() {
			return corners[index].y;
		}
	}
}

package com.welrania.via.extensions.aggregator.shapes;

import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.shapeFile.data.Shape;

/**
 * A zone formed by one shape of a shape file; its parts are the zone's rings and its center is
 * the area-weighted centroid of the parts (the extent's center when the shape has no area).
 */
public class ShapeZone extends AggregationZone {
	private final Shape shape;

	public ShapeZone(Shape shape) {
		// Rings are converted once and handed to the private constructor, because the super call
		// must come first and cannot use a local variable.
		this(shape, toRings(shape));
	}

	private ShapeZone(Shape shape, double[][] rings) {
		// The centroid is computed twice from the same input, once for each coordinate.
		super(shape.getId(), centroid(shape, rings)[0], centroid(shape, rings)[1], rings);
		this.shape = shape;
	}

	public Shape getShape() {
		return shape;
	}

	@Override
	public boolean contains(double x, double y) {
		return shape.contains(x, y);
	}

	private static double[][] toRings(Shape shape) {
		Shape.Coordinates[] cs = shape.getCoordinates();
		// A shape without coordinates has no rings, so its center falls back to the extent.
		if (cs == null) {
			return new double[0][];
		}
		double[][] rings = new double[cs.length][];
		for (int p = 0; p < cs.length; p++) {
			float[] xys = cs[p].getCoordinates();
			rings[p] = new double[xys.length];
			for (int i = 0; i < xys.length; i++) {
				rings[p][i] = xys[i];
			}
		}
		return rings;
	}

	private static double[] centroid(Shape shape, double[][] rings) {
		double area = 0, cx = 0, cy = 0;
		for (double[] c : rings) {
			int n = c.length;
			// Shoelace sums over flat x,y pairs, with j wrapping to the first point to close the
			// ring. area ends as twice the signed area, hence the 3*area divisor. For the unit
			// square 0,0,1,0,1,1,0,1: area 2, cx 3, centroid x 3/6 = 0.5.
			for (int i = 0; i + 1 < n; i += 2) {
				int j = (i + 2) % n;
				double cross = c[i] * c[j + 1] - c[j] * c[i + 1];
				area += cross;
				cx += (c[i] + c[j]) * cross;
				cy += (c[i + 1] + c[j + 1]) * cross;
			}
		}
		// Zero total area, from points, lines or rings whose signed areas cancel, falls back to
		// the extent center, or to (0, 0) without an extent.
		if (area == 0) {
			if (shape.getExtent() == null) {
				return new double[] {0, 0};
			}
			return new double[] {(shape.getExtent().minX + shape.getExtent().maxX) / 2.0, (shape.getExtent().minY + shape.getExtent().maxY) / 2.0};
		}
		return new double[] {cx / (3 * area), cy / (3 * area)};
	}
}

package com.welrania.via.extensions.aggregator.data;

import com.welrania.utils.data.Id;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PConstants;

/**
 * One zone of an aggregation: an id, a center where symbols, charts and labels are drawn, and the
 * outline as one or more closed rings of interleaved x,y coordinates.
 */
public class AggregationZone {
	private final Id id;
	private final double centerX;
	private final double centerY;
	/**
	 * Rings are stored as given and handed out by getRings without a copy. Changing them
	 * afterwards leaves the bounds stale.
	 */
	private final double[][] rings;
	private final double minX;
	private final double minY;
	private final double maxX;
	private final double maxY;

	public AggregationZone(Id id, double centerX, double centerY, double[][] rings) {
		this.id = id;
		this.centerX = centerX;
		this.centerY = centerY;
		this.rings = rings;
		// With no coordinates, the bounds stay infinite, so contains always returns false.
		double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY;
		double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
		for (double[] ring : rings) {
			// i + 1 < length skips a trailing odd value.
			for (int i = 0; i + 1 < ring.length; i += 2) {
				x0 = Math.min(x0, ring[i]);
				x1 = Math.max(x1, ring[i]);
				y0 = Math.min(y0, ring[i + 1]);
				y1 = Math.max(y1, ring[i + 1]);
			}
		}
		this.minX = x0;
		this.minY = y0;
		this.maxX = x1;
		this.maxY = y1;
	}

	public Id getId() {
		return id;
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterY() {
		return centerY;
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

	public double[][] getRings() {
		return rings;
	}

	/**
	 * The summed area of all rings (shoelace formula), each ring counted positive.
	 */
	public double getArea() {
		double area = 0;
		for (double[] ring : rings) {
			area += Math.abs(signedArea(ring));
		}
		return area;
	}

	static double signedArea(double[] ring) {
		double a = 0;
		int n = ring.length;
		for (int i = 0; i + 1 < n; i += 2) {
			// The modulo joins the last vertex back to the first, so rings need not repeat their
			// first point. With 8 values, the pair at 6 pairs with the one at 0.
			int j = (i + 2) % n;
			a += ring[i] * ring[j + 1] - ring[j] * ring[i + 1];
		}
		// The sign follows orientation. The square 0,0 1,0 1,1 0,1 gives +1, and its reverse gives
		// -1.
		return a / 2;
	}

	/**
	 * Even-odd test over all rings, so a point in a hole ring lies outside.
	 */
	public boolean contains(double x, double y) {
		// The bounding box test rejects most points before the edge loop.
		if (x < minX || x > maxX || y < minY || y > maxY) {
			return false;
		}
		boolean inside = false;
		for (double[] c : rings) {
			int n = c.length;
			// j starts at the last vertex, so the closing edge is tested too.
			for (int i = 0, j = n - 2; i + 1 < n; j = i, i += 2) {
				// The first condition holds only for edges crossing the line at y. This also keeps
				// horizontal edges out of the division.
				if ((c[i + 1] > y) != (c[j + 1] > y) && x < (c[j] - c[i]) * (y - c[i + 1]) / (c[j + 1] - c[i + 1]) + c[i]) {
					inside = !inside;
				}
			}
		}
		return inside;
	}

	/**
	 * Draws the outline rings with the painter's current fill and stroke, each vertex reprojected
	 * through ct into the given coordinate.
	 */
	public void display(ViaDrawer drawer, CoordinateTransformation ct, Coordinate coordinate) {
		PApplet painter = drawer.getPGraphics();
		for (double[] ring : rings) {
			painter.beginShape();
			for (int i = 0; i + 1 < ring.length; i += 2) {
				// The given coordinate is overwritten for every vertex.
				ct.reproject(ring[i], ring[i + 1], coordinate);
				painter.vertex((float) coordinate.x, (float) coordinate.y);
			}
			// CLOSE joins the last vertex to the first. Each ring is drawn as its own shape.
			painter.endShape(PConstants.CLOSE);
		}
	}

	@Override
	public String toString() {
		return "zone " + id;
	}
}

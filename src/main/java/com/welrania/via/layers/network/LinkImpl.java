/*
 * Wraps a network link record together with its polyline geometry, stored as a flat array of x/y
 * pairs, so it can be drawn, hit-tested and positioned along. calcDOffset derives a unit vector
 * perpendicular to the straight line from the first to the last coordinate. The drawing and
 * distance methods use it to shift the whole polyline sideways, so update must run after the
 * coordinates change. Attribute getters delegate to the wrapped link, and a self-loop with exactly
 * two coordinates is drawn as a circle.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaDrawer;

/**
 * Drawable link whose geometry is given as a polyline of x/y coordinate pairs.
 */
public class LinkImpl implements Link {
	/**
	 * Unit normal to the first-to-last chord; stays (0, 0) when there are fewer than two
	 * coordinates or the end points coincide.
	 */
	private float dOffsetX, dOffsetY;
	int coordCount = 0;
	float[] xys;
	com.welrania.via.data.network.Link link;

	/**
	 * Only the first coordCount x/y pairs of xys are used as coordinates.
	 */
	public LinkImpl(int coordCount, float xys[], com.welrania.via.data.network.Link link) {
		this.coordCount = coordCount;
		this.xys = xys;
		calcDOffset();
		this.link = link;
	}
	
	/**
	 * Method to be called if underlying data has changed. Forces re-calculation of offsets.
	 */
	void update() {
		calcDOffset();
	}

	// unit vector perpendicular to the line from the first to the last coordinate
	private void calcDOffset() {
		dOffsetX = dOffsetY = 0;
		// cnt counts floats, so a value below 4 means fewer than two points and no direction to
		// take a normal from.
		int cnt = coordCount * 2;
		if (cnt < 4)
			return;
		float dx = (xys[cnt - 2] - xys[0]);
		float dy = (xys[cnt - 1] - xys[1]);
		if (dx == 0 && dy == 0)
			return;
		double len = Math.sqrt(dx * dx + dy * dy);
		// Chord rotated by a quarter turn and normalised, e.g. first (0, 0) and last (3, 4) give
		// dx 3, dy 4, len 5 and an offset of (0.8, -0.6).
		dOffsetX = (float) (dy / len);
		dOffsetY = (float) (-dx / len);
	}

	@Override
	public void display(ViaDrawer drawer, float circleSize, float offset) {
		float fromX, fromY, toX, toY;

		toX = xys[0];
		toY = xys[1];

		// The circle's centre sits half a diameter right of the first coordinate, so its left edge
		// touches that point; the sideways offset is not applied here.
		if (link.getFromNode() == link.getToNode() && coordCount == 2) // circle, not RECT
			drawer.getPGraphics().ellipse(toX + circleSize / 2f, toY, circleSize, circleSize);
		else {
			// Every vertex gets the same shift dOffset * offset, so the polyline moves parallel to
			// its chord.
			toX += dOffsetX * offset;
			toY += dOffsetY * offset;

			for (int i = 1; i < coordCount; i++) {
				fromX = toX;
				fromY = toY;
				toX = xys[i * 2] + dOffsetX * offset;
				toY = xys[i * 2 + 1] + dOffsetY * offset;

				drawer.getPGraphics().line(fromX, fromY, toX, toY);
			}
		}
	}

	@Override
	public void displayWithDirection(ViaDrawer drawer, float circleSize, float offset) {
		float fromX = 0, fromY = 0, toX, toY;

		toX = xys[0];
		toY = xys[1];

		if (link.getFromNode() == link.getToNode() && coordCount == 2) // circle, not RECT
			drawer.getPGraphics().ellipse(toX + circleSize / 2f, toY, circleSize, circleSize);
		else {
			toX += dOffsetX * offset;
			toY += dOffsetY * offset;

			for (int i = 1; i < coordCount; i++) {
				fromX = toX;
				fromY = toY;
				toX = xys[i * 2] + dOffsetX * offset;
				toY = xys[i * 2 + 1] + dOffsetY * offset;

				drawer.getPGraphics().line(fromX, fromY, toX, toY);
			}
			// After the loop from/to hold the last drawn segment, whose direction orients the
			// arrowhead.
			float dX = toX - fromX;
			float dY = toY - fromY;

			// Multiplying the length by the zoom level makes (ddx, ddy) point along the segment
			// with length 1/zoom, so the barb shrinks in drawing units as the zoom grows.
			float n = (float) Math.sqrt(dX * dX + dY * dY);
			n *= drawer.getPainter().getZoomLevel();

			if (n > 0) {

				float ddx = dX / n;
				float ddy = dY / n;

				// One barb goes back from the end at 45 degrees, on the side given by the sign of
				// offset; for a segment along +x at zoom 1 it ends at (toX-5, toY+5) when offset
				// is negative, else at (toX-5, toY-5).
				if (offset < 0)
					drawer.getPGraphics().line(toX, toY, toX - ddx * 5 - ddy * 5, toY - ddy * 5 + ddx * 5);
				else
					drawer.getPGraphics().line(toX, toY, toX - ddx * 5 + ddy * 5, toY - ddy * 5 - ddx * 5);

			}

		}
	}

	@Override
	public float getFromX() {
		return xys[0];
	}

	@Override
	public float getFromY() {
		return xys[1];
	}

	@Override
	public float getToX() {
		// Reads the final pair of the whole array, independent of coordCount.
		return xys[xys.length - 2];
	}

	@Override
	public float getToY() {
		return xys[xys.length - 1];
	}

	float getDOffsetX() {
		return dOffsetX;
	}

	float getDOffsetY() {
		return dOffsetY;
	}

	int getCoordCount() {
		return coordCount;
	}

	// Link interface implementation
	
	@Override
	public Id getId() {
		return link.getId();
	}

	@Override
	public String getModes() {
		return link.getModes();
	}

	@Override
	public double getCapacity() {
		return link.getCapacity();
	}

	@Override
	public double getFreespeed() {
		return link.getFreespeed();
	}

	@Override
	public double getLength() {
		return link.getLength();
	}

	@Override
	public int getNumberOfLanes() {
		return link.getNumberOfLanes();
	}

	@Override
	public Id getFromNodeId() {
		return link.getFromNode().getId();
	}

	@Override
	public Id getToNodeId() {
		return link.getToNode().getId();
	}
	
	@Override
	public com.welrania.via.data.network.Link getLink() {
		return this.link;
	}

	/**
	 * Returns the smallest distance from (x, y) to any segment, shifted by one unit of the normal;
	 * with fewer than two coordinates no segment is tested and the result is positive infinity.
	 */
	public double calcDistance(double x, double y) {
		double bestDist = Double.POSITIVE_INFINITY;

		int coordCount = this.coordCount;
		float[] xys = this.xys;

		float fromX, fromY, toX, toY;
		toX = xys[0];
		toY = xys[1];
		for (int i = 1; i < coordCount; i++) {
			fromX = toX + dOffsetX;
			fromY = toY + dOffsetY;
			toX = xys[i * 2] + dOffsetX;
			toY = xys[i * 2 + 1] + dOffsetY;

			double dist = CoordUtils.calcDistanceToLineSegment(x, y, fromX, fromY, toX, toY);
			if (dist < bestDist)
				bestDist = dist;
		}

		return bestDist;
	}

	/**
	 * Fills pos with the point at the given fraction of the polyline length and the unnormalised
	 * direction of the segment containing it.
	 */
	public void calcPositionOnLink(double relativePosition, com.welrania.via.data.network.Link.Position pos) {
		int coordCount = this.coordCount;
		float[] xys = this.xys;

		// A single segment is interpolated directly and without clamping, so fractions outside
		// 0..1 extrapolate beyond the ends.
		if (coordCount == 2) {
			pos.dx = xys[2] - xys[0];
			pos.dy = xys[3] - xys[1];
			pos.x = xys[0] + relativePosition * pos.dx;
			pos.y = xys[1] + relativePosition * pos.dy;
			return;
		}

		double lengthSum = 0;
		float fromX = 0f, fromY = 0f, toX, toY;

		toX = xys[0];
		toY = xys[1];
		for (int i = 1; i < this.coordCount; i++) {
			fromX = toX;
			fromY = toY;
			toX = xys[i * 2];
			toY = xys[i * 2 + 1];

			double dist = CoordUtils.calcDistance(fromX, fromY, toX, toY);
			lengthSum += dist;
		}

		// Clamps so that multi-segment polylines never place the point beyond either end.
		double distance = lengthSum * relativePosition;
		if (distance < 0.0)
			distance = 0.0;
		if (distance > lengthSum)
			distance = lengthSum;

		// find the segment that contains the requested distance
		lengthSum = 0;
		double lastLengthSum = 0;

		toX = xys[0];
		toY = xys[1];
		for (int i = 1; i < coordCount; i++) {
			fromX = toX;
			fromY = toY;
			toX = xys[i * 2];
			toY = xys[i * 2 + 1];

			double dist = CoordUtils.calcDistance(fromX, fromY, toX, toY);
			lengthSum += dist;
			// Example: segment lengths 3 and 5, fraction 0.5, so distance 4; the first sum 3 is
			// short, lastLengthSum becomes 3, and the second sum 8 stops the loop with part
			// (4-3)/(8-3) = 0.2 along the second segment.
			if (lengthSum >= distance)
				break;
			lastLengthSum = lengthSum;
		}

		double part = (distance - lastLengthSum) / (lengthSum - lastLengthSum);
		pos.dx = toX - fromX;
		pos.dy = toY - fromY;
		pos.x = fromX + part * pos.dx;
		pos.y = fromY + part * pos.dy;
	}
}

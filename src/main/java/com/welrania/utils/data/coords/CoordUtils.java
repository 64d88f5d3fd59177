package com.welrania.utils.data.coords;

/**
 * Euclidean distances between points and from points to line segments.
 */
public final class CoordUtils {

	private CoordUtils() {
	}

	public static double calcDistance(final Coord from, final Coord to) {
		return calcDistance(from.getX(), from.getY(), to.getX(), to.getY());
	}

	public static double calcDistance(final double fromX, final double fromY, final double toX, final double toY) {
		final double dx = toX - fromX;
		final double dy = toY - fromY;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Distance from the point (x, y) to the closest point of the segment from (fromX, fromY) to
	 * (toX, toY). A segment of length 0 is treated as a point.
	 */
	public static double calcDistanceToLineSegment(final double x, final double y,
			final double fromX, final double fromY, final double toX, final double toY) {
		final double lineDX = toX - fromX;
		final double lineDY = toY - fromY;
		// Checked first, because u would divide by zero for a segment of length 0.
		if (lineDX == 0.0 && lineDY == 0.0) {
			return calcDistance(fromX, fromY, x, y);
		}
		// position of the foot of the perpendicular along the segment, 0 at from and 1 at to
		final double u = ((x - fromX) * lineDX + (y - fromY) * lineDY) / (lineDX * lineDX + lineDY * lineDY);
		// Beyond either end, the nearest point of the segment is that end.
		if (u <= 0) {
			return calcDistance(fromX, fromY, x, y);
		}
		if (u >= 1) {
			return calcDistance(toX, toY, x, y);
		}
		return calcDistance(fromX + u * lineDX, fromY + u * lineDY, x, y);
	}

}

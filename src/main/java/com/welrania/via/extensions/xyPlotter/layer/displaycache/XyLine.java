package com.welrania.via.extensions.xyPlotter.layer.displaycache;

/**
 * One line (or polygon) of the display cache: its coordinates as interleaved x,y values, its
 * extent, time window and style.
 */
class XyLine {
	float[] coordinateValues;

	/**
	 * Infinite min and max mark an empty extent, and recalcExtent leaves them that way when
	 * coordinateValues is empty.
	 */
	float minX = Float.POSITIVE_INFINITY;
	float minY = Float.POSITIVE_INFINITY;
	float maxX = Float.NEGATIVE_INFINITY;
	float maxY = Float.NEGATIVE_INFINITY;

	float startTime = Float.NEGATIVE_INFINITY;
	float endTime = Float.POSITIVE_INFINITY;

	int lineColor;
	float lineWidth;
	int fillColor;

	/** Sets the extent to the bounding box of the coordinates. */
	void recalcExtent() {
		minX = Float.POSITIVE_INFINITY;
		minY = Float.POSITIVE_INFINITY;
		maxX = Float.NEGATIVE_INFINITY;
		maxY = Float.NEGATIVE_INFINITY;
		// Each pair is read as x at i and y at i+1, so the array length must be even.
		for (int i = 0; i < coordinateValues.length; i += 2) {
			minX = Math.min(minX, coordinateValues[i]);
			maxX = Math.max(maxX, coordinateValues[i]);
			minY = Math.min(minY, coordinateValues[i + 1]);
			maxY = Math.max(maxY, coordinateValues[i + 1]);
		}
	}
}

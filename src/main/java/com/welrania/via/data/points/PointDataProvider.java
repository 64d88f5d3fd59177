package com.welrania.via.data.points;

import com.welrania.via.data.AttributedDataProvider;

/**
 * Implemented by data that consists mainly of points, e.g. activity locations.
 */
public interface PointDataProvider extends AttributedDataProvider {

	/**
	 * Each returned point carries x and y coordinates plus the attributes of AttributedData.
	 */
	public Iterable<? extends DataPoint> getDataPoints();

	/**
	 * Returned as long, so the count is not limited to the int range.
	 */
	public long size();
}

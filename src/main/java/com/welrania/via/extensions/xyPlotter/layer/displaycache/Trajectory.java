package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all time-dependent points for one trajectory.
 * It allows sorting the points by start time to get them in the order
 * they should be painted.
 */
class Trajectory
{
    /** The index of this trajectory. */
    private int index = -1;

    /**
     * A list of all points in this trajectory.
     */
    private List<XyPoint> points = new ArrayList<>();

    // The minimum x and y values and the maximum x and y values

    private float minX = Float.POSITIVE_INFINITY;
    /**
     * The infinite starting values mean an empty trajectory keeps min greater than max.
     */
    private float minY = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;

    /**
     * True once points have been added to the {@link #points} list; the
     * bounding box is then recomputed by {@link #calcBoundingBox()}.
     */
    private boolean boundingBoxNeedsUpdate = false;

    /**
     * Only the points are cleared. The bounding box and the update flag stay as they were until
     * the next addPoint.
     */
    void clear()
    {
        points.clear();
    }

    void setIndex(int index)
    {
        this.index = index;
    }

    int index()
    {
        return index;
    }

    void addPoint(XyPoint point)
    {
        points.add(point);
        // Marks the box stale; the getters return old values until calcBoundingBox runs.
        boundingBoxNeedsUpdate = true;
    }

    void sortByStartTime()
    {
        // Float.compare gives a total order, so NaN start times sort last instead of breaking the
        // comparator.
        points.sort((o1, o2) -> Float.compare(o1.startTime, o2.startTime));
    }

    int size()
    {
        return points.size();
    }

    Iterable<XyPoint> points()
    {
        return points;
    }

    XyPoint getPoint(int index)
    {
        return points.get(index);
    }

	/**
	 * Computes the bounding box coordinates for this trajectory. The next call
	 * to {@link #getMinX()} determines the minimum x-coordinate of the
	 * trajectory, {@link #getMinY()} determines the minimum y-coordinates,
	 * {@link #getMaxX()} the maximum x-coordinate and {@link #getMaxY()} the
	 * maximum y-coordinate.
	 */
    public void calcBoundingBox()
    {
    	// The flag is never reset after recomputing, so each call after an add scans all points
    	// again.
    	if (boundingBoxNeedsUpdate)
    	{
            minX = Float.POSITIVE_INFINITY;
            minY = Float.POSITIVE_INFINITY;
            maxX = Float.NEGATIVE_INFINITY;
            maxY = Float.NEGATIVE_INFINITY;
    		// With no points, the bounds stay infinite, with min greater than max.
    		for (XyPoint pointData : points)
    		{
    			if (pointData.x < minX)
    			{
    				minX = pointData.x;
    			}
    			if (pointData.y < minY)
    			{
    				minY = pointData.y;
    			}
    			if (pointData.x > maxX)
    			{
    				maxX = pointData.x;
    			}
    			if (pointData.y > maxY)
    			{
    				maxY = pointData.y;
    			}

    		}
    	}
    }

	/**
	 * Returns the minimum x-coordinate of the trajectory's bounding box. The
	 * next call to {@link #calcBoundingBox()} must occur before the next call
	 * to this method.
	 *
	 * @return The minimum x-coordinate of this trajectory
	 */
    public float getMinX()
    {
    	return minX;
    }

	/**
	 * Returns the minimum y-coordinate of the trajectory's bounding box. The
	 * next call to {@link #calcBoundingBox()} must occur before the next call
	 * to this method.
	 *
	 * @return The minimum y-coordinate of this trajectory
	 */
    public float getMinY()
    {
    	return minY;
    }

	/**
	 * Returns the maximum x-coordinate of the trajectory's bounding box. The
	 * next call to {@link #calcBoundingBox()} must occur before the next call
	 * to this method.
	 *
	 * @return The maximum x-coordinate of this trajectory
	 */
	public float getMaxX()
    {
	    return maxX;
    }

	/**
	 * Returns the maximum y-coordinate of the trajectory's bounding box. The
	 * next call to {@link #calcBoundingBox()} must occur before the next call
	 * to this method.
	 *
	 * @return The maximum y-coordinate of this trajectory
	 */
	public float getMaxY()
    {
	    return maxY;
    }
}

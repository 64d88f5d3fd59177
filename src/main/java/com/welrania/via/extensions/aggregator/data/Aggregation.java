package com.welrania.via.extensions.aggregator.data;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.aggregator.common.display.DisplayVisitor;

import java.util.Collection;

/**
 * A way of dividing the plane into zones: a grid or the shapes of a shape file.
 */
public abstract class Aggregation {

	/**
	 * The name of the factory that creates this kind of aggregation.
	 */
	public abstract String getName();

	/**
	 * The zone holding the coordinate, or null if there is none yet.
	 */
	public abstract AggregationZone getZoneForCoord(double x, double y);

	/**
	 * The zone holding the coordinate, created when the aggregation creates zones on demand (grids).
	 */
	public abstract AggregationZone getOrCreateZone(double x, double y);

	public abstract AggregationZone getZone(Id zoneId);

	/**
	 * Grid aggregations return a live view of their zones.
	 */
	public abstract Collection<? extends AggregationZone> getZones();

	/**
	 * The grid version visits each zone whose bounding box overlaps the region, edges included.
	 */
	public abstract void forAllZoneInRegion(double minX, double minY, double maxX, double maxY, DisplayVisitor<?> visitor);

	/**
	 * Forgets the zones created on demand before data is loaded again.
	 */
	public abstract void reset();
}

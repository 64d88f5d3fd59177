/*
 * Maps coordinates to grid cells through a subclass's cell key and creates one zone per key on
 * first use. Each zone is kept in two concurrent maps, one by key and one by zone id, so lookups
 * by position and by id find the same zone. Region queries use a quad tree that initQuadTree
 * builds from the zones present at that moment; without a tree they scan every zone. reset, which
 * setGridSize also runs, empties both maps and drops the tree, so zones must be created again and
 * initQuadTree called again before the tree is used.
 */
package com.welrania.via.extensions.aggregator.data;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.via.extensions.aggregator.common.display.DisplayVisitor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

/**
 * An aggregation into regular cells of one size. Cells are identified by a long key and created
 * when data falls into them, or for a whole extent with createZonesInExtent.
 */
public abstract class GridAggregation extends Aggregation {
	/**
	 * Neither final nor volatile; subclasses compute keys and rings from it, so changing it
	 * through setGridSize clears every zone.
	 */
	private double gridSize;
	/**
	 * Zones by cell key; this map backs getZones and getNumberOfZones.
	 */
	private final Map<Long, AggregationZone> zones = new ConcurrentHashMap<>();
	private final Map<Id, AggregationZone> zonesById = new ConcurrentHashMap<>();
	/**
	 * Volatile so a query reads either the old or the newly built tree in one read; null means a
	 * linear scan over the map.
	 */
	private volatile VisualAreaQuadTree<AggregationZone> quadTree = null;

	protected GridAggregation(double gridSize) {
		this.gridSize = gridSize;
	}

	public double getGridSize() {
		return gridSize;
	}

	/**
	 * A new size drops all zones, as they no longer fit.
	 */
	public void setGridSize(double gridSize) {
		this.gridSize = gridSize;
		reset();
	}

	protected abstract long getCellKey(double x, double y);

	protected abstract AggregationZone createZone(long key);

	/**
	 * Calls the consumer with the key of every cell that overlaps the extent.
	 */
	protected abstract void forEachCellInExtent(double minX, double maxX, double minY, double maxY, LongConsumer consumer);

	@Override
	public AggregationZone getZoneForCoord(double x, double y) {
		// Returns null for a cell not yet created and never creates one.
		return zones.get(getCellKey(x, y));
	}

	@Override
	public AggregationZone getOrCreateZone(double x, double y) {
		return getOrCreateZone(getCellKey(x, y));
	}

	private AggregationZone getOrCreateZone(long key) {
		// ConcurrentHashMap runs createZone at most once per key, and the id map is filled inside
		// the same call, so any zone returned here can also be found by its id.
		return zones.computeIfAbsent(key, k -> {
			AggregationZone zone = createZone(k);
			zonesById.put(zone.getId(), zone);
			return zone;
		});
	}

	@Override
	public AggregationZone getZone(Id zoneId) {
		return zonesById.get(zoneId);
	}

	@Override
	public Collection<AggregationZone> getZones() {
		return zones.values();
	}

	public void createZonesInExtent(double minX, double maxX, double minY, double maxY) {
		// Keys of cells that already exist are passed too; computeIfAbsent leaves those zones as
		// they are.
		forEachCellInExtent(minX, maxX, minY, maxY, this::getOrCreateZone);
	}

	public int getNumberOfZones() {
		return zones.size();
	}

	/**
	 * Indexes the present zones for forAllZoneInRegion; zones created later are only found once it
	 * is called again.
	 */
	public void initQuadTree() {
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (AggregationZone zone : zones.values()) {
			minX = Math.min(minX, zone.getMinX());
			minY = Math.min(minY, zone.getMinY());
			maxX = Math.max(maxX, zone.getMaxX());
			maxY = Math.max(maxY, zone.getMaxY());
		}
		// With no zones the bounds stay infinite, so no tree is built and queries scan the empty
		// map instead.
		if (zones.isEmpty()) {
			quadTree = null;
			return;
		}
		VisualAreaQuadTree<AggregationZone> tree = new VisualAreaQuadTree<>(minX, minY, maxX, maxY,
				new VisualAreaQuadTree.ObjectAdaptor<AggregationZone>() {
					@Override
					public VisualAreaQuadTree.Rect getBounds(AggregationZone zone) {
						return new VisualAreaQuadTree.Rect(zone.getMinX(), zone.getMinY(), zone.getMaxX(), zone.getMaxY());
					}

					@Override
					public double calcDistance(double x, double y, AggregationZone zone) {
						// Distance from the zone center to the point, e.g. center (3, 4) and point
						// (0, 0) give 5.
						double dx = zone.getCenterX() - x;
						double dy = zone.getCenterY() - y;
						return Math.sqrt(dx * dx + dy * dy);
					}
				}, 16);
		for (AggregationZone zone : zones.values()) {
			tree.put(zone);
		}
		// The tree is filled completely before it is published, so a query never sees a
		// half-filled tree.
		quadTree = tree;
	}

	@Override
	public void forAllZoneInRegion(double minX, double minY, double maxX, double maxY, DisplayVisitor<?> visitor) {
		VisualAreaQuadTree<AggregationZone> tree = quadTree;
		if (tree != null) {
			tree.forEachInRegion(minX, minY, maxX, maxY, visitor::visit);
			return;
		}
		// Fallback scan: a zone is visited when its bounding box overlaps the region, touching
		// edges included, e.g. a zone spanning x 0 to 10 and a region starting at x 10.
		for (AggregationZone zone : zones.values()) {
			if (zone.getMaxX() >= minX && zone.getMinX() <= maxX && zone.getMaxY() >= minY && zone.getMinY() <= maxY) {
				visitor.visit(zone);
			}
		}
	}

	@Override
	public void reset() {
		// The tree is dropped before the maps are cleared, so a query that starts afterwards scans
		// the maps rather than the old tree.
		quadTree = null;
		zones.clear();
		zonesById.clear();
	}
}

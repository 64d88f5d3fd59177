/*
 * Turns every shape of a shape file into a zone once, in the constructor, and keeps two maps of
 * them. One map is keyed by zone id, for id lookups and iteration. The other is keyed by shape, so
 * the shape file's own spatial queries can be mapped back to zones. No zone is created later, and
 * coordinates outside every shape yield null. The Factory ignores the grid size and builds a new
 * aggregation from the same shapes on each call.
 */
package com.welrania.via.extensions.aggregator.shapes;

import com.welrania.utils.data.Id;
import com.welrania.via.extensions.aggregator.common.display.DisplayVisitor;
import com.welrania.via.extensions.aggregator.data.Aggregation;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.data.Shapes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uses the shapes of a shape file as zones; a coordinate belongs to the shape that holds it.
 */
public class ShapesAggregation extends Aggregation {
	private final String name;
	private final Shapes shapes;
	/**
	 * Insertion-ordered, so getZones follows the order of getAllShapes. A repeated zone id
	 * replaces the earlier entry here, while zonesByShape keeps both.
	 */
	private final Map<Id, ShapeZone> zones = new LinkedHashMap<>();
	/**
	 * Keyed by the Shape objects themselves, so lookups depend on the shape file handing back the
	 * same (or equal) Shape instances stored here.
	 */
	private final Map<Shape, ShapeZone> zonesByShape = new LinkedHashMap<>();

	public ShapesAggregation(String name, Shapes shapes) {
		this.name = name;
		this.shapes = shapes;
		for (Shape shape : shapes.getAllShapes()) {
			ShapeZone zone = new ShapeZone(shape);
			zones.put(zone.getId(), zone);
			zonesByShape.put(shape, zone);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public Shapes getShapes() {
		return shapes;
	}

	@Override
	public AggregationZone getZoneForCoord(double x, double y) {
		Shape shape = shapes.getShapeAt(x, y);
		// A point outside every shape gives a null shape and so a null zone.
		return shape == null ? null : zonesByShape.get(shape);
	}

	@Override
	public AggregationZone getOrCreateZone(double x, double y) {
		// Zones cannot be created here: a coordinate outside every shape yields null, just as in
		// getZoneForCoord.
		return getZoneForCoord(x, y);
	}

	@Override
	public AggregationZone getZone(Id zoneId) {
		return zones.get(zoneId);
	}

	@Override
	public Collection<ShapeZone> getZones() {
		return zones.values();
	}

	@Override
	public void forAllZoneInRegion(double minX, double minY, double maxX, double maxY, DisplayVisitor<?> visitor) {
		shapes.forAllShapesInRegion(minX, minY, maxX, maxY, shape -> {
			ShapeZone zone = zonesByShape.get(shape);
			// Shapes that have no zone in the map are skipped.
			if (zone != null) {
				visitor.visit(zone);
			}
		});
	}

	/**
	 * The shapes are fixed, so there is nothing to forget.
	 */
	@Override
	public void reset() {
	}

	/**
	 * Offers the shapes of one shape file as zone style.
	 */
	public static class Factory implements AggregationFactory {
		private final String name;
		private final Shapes shapes;

		public Factory(String name, Shapes shapes) {
			this.name = name;
			this.shapes = shapes;
		}

		public Shapes getShapes() {
			return shapes;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isGridBased() {
			return false;
		}

		/**
		 * gridSize is not used because the factory is not grid based. Each call builds new
		 * ShapeZones for all shapes.
		 */
		@Override
		public Aggregation createAggregation(double gridSize) {
			return new ShapesAggregation(name, shapes);
		}
	}
}

package com.welrania.via.extensions.aggregator.odLayer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.ODData;
import com.welrania.via.extensions.aggregator.odLayer.ODZoneData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The relations one data source of the OD layer gives between zones. Relation i leads from
 * zone from[i] to zone to[i] and has the aggregated value values[i] of counts[i] data items. As a
 * zone attribute it gives the value over all outgoing relations of a zone; the incoming and
 * outgoing zone attributes and the relation attribute are views of the same data.
 */
public class ODAggregatorAttribute extends NumericAggregationZoneAttribute {

	/**
	 * One relation as stored in the relation quad tree.
	 */
	public static class DisplayRelationData {
		public final AggregationZone fromZone;
		public final AggregationZone toZone;
		/**
		 * This is an index into the load the tree was built from. After setRelations it may point
		 * elsewhere, which is why the loader marks the layer's tree invalid.
		 */
		public final int index;

		public DisplayRelationData(AggregationZone fromZone, AggregationZone toZone, int index) {
			this.fromZone = fromZone;
			this.toZone = toZone;
			this.index = index;
		}
	}

	public interface ODValueIterator {
		boolean hasNext();

		double next();
	}

	/**
	 * The relations of the last load, replaced as a whole.
	 */
	private static final class Relations {
		/**
		 * The arrays are parallel, one slot per relation, and never change after construction. A
		 * reader that keeps one instance therefore sees a single load.
		 */
		final AggregationZone[] from;
		final AggregationZone[] to;
		final double[] values;
		final int[] counts;
		final Map<Id, ODZoneData> zoneData;
		final double defaultZoneValue;

		Relations(AggregationZone[] from, AggregationZone[] to, double[] values, int[] counts, Map<Id, ODZoneData> zoneData, double defaultZoneValue) {
			this.from = from;
			this.to = to;
			this.values = values;
			this.counts = counts;
			this.zoneData = zoneData;
			this.defaultZoneValue = defaultZoneValue;
		}
	}

	private static final class Data {
		/**
		 * Starts empty, so reads before the first load find no relations and zone value 0.
		 */
		volatile Relations relations = new Relations(new AggregationZone[0], new AggregationZone[0], new double[0], new int[0], new HashMap<>(), 0);
		/**
		 * Volatile, so values written by the loader thread are seen by readers on other threads.
		 */
		volatile int numberOfZones = 0;
	}

	/**
	 * Shared with the relation view, so a setRelations on the parent shows in both.
	 */
	private final Data data;
	private final NumericAggregationZoneAttribute incomingAttribute;
	private final NumericAggregationZoneAttribute outgoingAttribute;
	private final RelationODAggregatorAttribute relationAttribute;

	public ODAggregatorAttribute(AttributeFactory factory, String uuid, String name, ODAggregatorDisplaySettingsData displaySettingsData) {
		super(factory, uuid, name, displaySettingsData.getLayer());
		this.data = new Data();
		// The in and out views read the parent's current load, and their names follow the parent's
		// name on every call.
		this.incomingAttribute = new NumericAggregationZoneAttribute(factory, uuid + ":in", null, displaySettingsData.getLayer()) {
			@Override
			public String getName() {
				return ODAggregatorAttribute.this.getName() + " (in)";
			}

			@Override
			public double getValue(AggregationZone zone, float time) {
				return getODZoneData(zone.getId()).inValue;
			}
		};
		this.outgoingAttribute = new NumericAggregationZoneAttribute(factory, uuid + ":out", null, displaySettingsData.getLayer()) {
			@Override
			public String getName() {
				return ODAggregatorAttribute.this.getName() + " (out)";
			}

			@Override
			public double getValue(AggregationZone zone, float time) {
				return getODZoneData(zone.getId()).outValue;
			}
		};
		this.relationAttribute = new RelationODAggregatorAttribute(this);
	}

	/**
	 * A view of the parent's data, for RelationODAggregatorAttribute.
	 */
	ODAggregatorAttribute(ODAggregatorAttribute parent) {
		super(parent.getFactory(), parent.getUUID() + ":relation", null, parent.getLayer());
		// The view reads the parent's data and has no in, out or relation views of its own.
		this.data = parent.data;
		this.incomingAttribute = null;
		this.outgoingAttribute = null;
		this.relationAttribute = null;
	}

	public NumericAggregationZoneAttribute getIncomingAttribute() {
		return incomingAttribute;
	}

	public NumericAggregationZoneAttribute getOutgoingAttribute() {
		return outgoingAttribute;
	}

	public RelationODAggregatorAttribute getRelationAttribute() {
		return relationAttribute;
	}

	/**
	 * Replaces the relations by those collected per origin and destination zone. The value of a
	 * relation, and the in and out values of a zone over all its relations, follow the method;
	 * zones without relations get defaultZoneValue.
	 */
	public void setRelations(Map<AggregationZone, Map<AggregationZone, Method.Aggregate>> relations, Method method, double defaultZoneValue) {
		// Counted first, so the arrays are sized exactly to the number of relations.
		int n = 0;
		for (Map<AggregationZone, Method.Aggregate> m : relations.values()) {
			n += m.size();
		}
		AggregationZone[] from = new AggregationZone[n];
		AggregationZone[] to = new AggregationZone[n];
		double[] values = new double[n];
		int[] counts = new int[n];
		Map<Id, ODZoneData> zoneData = new HashMap<>();
		Map<AggregationZone, Method.Aggregate> incoming = new HashMap<>();
		Map<AggregationZone, Method.Aggregate> outgoing = new HashMap<>();
		// Indices follow map iteration order and only hold within this load.
		int i = 0;
		for (Map.Entry<AggregationZone, Map<AggregationZone, Method.Aggregate>> e : relations.entrySet()) {
			for (Map.Entry<AggregationZone, Method.Aggregate> r : e.getValue().entrySet()) {
				from[i] = e.getKey();
				to[i] = r.getKey();
				values[i] = r.getValue().getValue(method);
				counts[i] = r.getValue().getCount();
				// Every zone at either end gets an entry. A zone with relations in one direction
				// only keeps defaultZoneValue for the other.
				zoneData.computeIfAbsent(from[i].getId(), id -> new ODZoneData(defaultZoneValue)).outgoingData.put(to[i], i);
				zoneData.computeIfAbsent(to[i].getId(), id -> new ODZoneData(defaultZoneValue)).incomingData.put(from[i], i);
				// Zone totals add each relation's whole aggregate rather than values[i], so the
				// method is applied once to the combined aggregate.
				outgoing.computeIfAbsent(from[i], z -> new Method.Aggregate()).add(r.getValue());
				incoming.computeIfAbsent(to[i], z -> new Method.Aggregate()).add(r.getValue());
				i++;
			}
		}
		// Every zone here got an entry above, so get never returns null.
		outgoing.forEach((zone, aggregate) -> zoneData.get(zone.getId()).outValue = aggregate.getValue(method));
		incoming.forEach((zone, aggregate) -> zoneData.get(zone.getId()).inValue = aggregate.getValue(method));
		// A single volatile write publishes the load; readers see either the old one or the new
		// one whole.
		data.relations = new Relations(from, to, values, counts, zoneData, defaultZoneValue);
	}

	/**
	 * The relations of the zone; a zone without relations gets empty data with the default value.
	 */
	public ODZoneData getODZoneData(Id zoneId) {
		Relations relations = data.relations;
		ODZoneData zoneData = relations.zoneData.get(zoneId);
		// Unknown zones get a fresh object on each call, so changes to it are lost.
		return zoneData != null ? zoneData : new ODZoneData(relations.defaultZoneValue);
	}

	/**
	 * The index must come from the same load, through ODZoneData or DisplayRelationData. Otherwise
	 * it may be out of range or name another relation.
	 */
	public void loadODData(int index, ODData odData) {
		Relations relations = data.relations;
		odData.value = relations.values[index];
		odData.count = relations.counts[index];
	}

	public int getNumberOfRelations() {
		return data.relations.values.length;
	}

	/**
	 * The number of zones the grid was filled with (0 unless empty zones are included).
	 */
	public void setNumberOfZones(int numberOfZones) {
		data.numberOfZones = numberOfZones;
	}

	public int getNumberOfZones() {
		return data.numberOfZones;
	}

	/**
	 * Iterates the values of all relations; every relation is incoming at one zone and outgoing at
	 * another, so both directions give the same values, in the order of the zones' incoming or
	 * outgoing relations.
	 */
	public ODValueIterator getAllODValues(boolean incomingRelations) {
		// Takes one snapshot, so the iterator keeps reading this load even after a new one is set.
		Relations relations = data.relations;
		return new ODValueIterator() {
			private int i = 0;

			@Override
			public boolean hasNext() {
				return i < relations.values.length;
			}

			@Override
			public double next() {
				return relations.values[i++];
			}
		};
	}

	/**
	 * Lists the value of every zone, for fitting colour mappings to the data.
	 */
	public NumericValueEnumerator valueEnumerator() {
		return this::listValues;
	}

	@Override
	public double getValue(AggregationZone zone, float time) {
		// As a zone attribute it gives the value over the zone's outgoing relations.
		return getODZoneData(zone.getId()).outValue;
	}

	/**
	 * A quad tree of the relations between the given zones, spanning the zone centers; null when
	 * there is no such relation.
	 */
	public VisualAreaQuadTree<DisplayRelationData> buildRelationQuadTree(Set<AggregationZone> zones) {
		// Read once, so both passes and the tree see the same load.
		Relations relations = data.relations;
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		int n = 0;
		// The first pass only finds the bounds of the relations that will go in. For example,
		// (0,0)–(10,5) and (2,8)–(4,1) give x from 0 to 10 and y from 0 to 8.
		for (int i = 0; i < relations.values.length; i++) {
			if (!zones.contains(relations.from[i]) || !zones.contains(relations.to[i])) {
				continue;
			}
			n++;
			minX = Math.min(minX, Math.min(relations.from[i].getCenterX(), relations.to[i].getCenterX()));
			maxX = Math.max(maxX, Math.max(relations.from[i].getCenterX(), relations.to[i].getCenterX()));
			minY = Math.min(minY, Math.min(relations.from[i].getCenterY(), relations.to[i].getCenterY()));
			maxY = Math.max(maxY, Math.max(relations.from[i].getCenterY(), relations.to[i].getCenterY()));
		}
		// This avoids building a tree with infinite bounds when no relation lies between the given
		// zones.
		if (n == 0) {
			return null;
		}
		VisualAreaQuadTree<DisplayRelationData> tree = new VisualAreaQuadTree<>(minX, minY, maxX, maxY,
				new VisualAreaQuadTree.ObjectAdaptor<DisplayRelationData>() {
					@Override
					public VisualAreaQuadTree.Rect getBounds(DisplayRelationData r) {
						// The bounding box of the line between the two zone centers.
						return new VisualAreaQuadTree.Rect(Math.min(r.fromZone.getCenterX(), r.toZone.getCenterX()),
								Math.min(r.fromZone.getCenterY(), r.toZone.getCenterY()),
								Math.max(r.fromZone.getCenterX(), r.toZone.getCenterX()),
								Math.max(r.fromZone.getCenterY(), r.toZone.getCenterY()));
					}

					@Override
					public double calcDistance(double x, double y, DisplayRelationData r) {
						// Picks by distance to the drawn line, not to its box.
						return distanceToSegment(x, y, r.fromZone.getCenterX(), r.fromZone.getCenterY(), r.toZone.getCenterX(), r.toZone.getCenterY());
					}
				}, 16);
		for (int i = 0; i < relations.values.length; i++) {
			if (zones.contains(relations.from[i]) && zones.contains(relations.to[i])) {
				tree.put(new DisplayRelationData(relations.from[i], relations.to[i], i));
			}
		}
		return tree;
	}

	private static double distanceToSegment(double x, double y, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		// t is the projection onto the segment, clamped to [0, 1] so the nearest point lies on the
		// segment. A zero-length segment measures to its single point. For example, point (5,5)
		// against (0,0)–(10,0) gives t = 0.5 and distance 5, and point (15,0) is clamped to t = 1,
		// also distance 5.
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / len2));
		double px = x1 + t * dx - x;
		double py = y1 + t * dy - y;
		return Math.sqrt(px * px + py * py);
	}
}

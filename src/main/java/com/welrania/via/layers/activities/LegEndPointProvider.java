/*
 * Presents each leg relation from a LegsRelationProvider as a point at the leg's destination, so
 * the legs can be shown as point data. Name aside, the metadata (attribute names and types, data
 * version and size) comes straight from the relation provider, so the points track it. Points are
 * built lazily during iteration, one per relation, and read their coordinates and attributes from
 * the relation on each call.
 */
package com.welrania.via.layers.activities;

import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.relations.RelationData;

import java.util.Iterator;

public class LegEndPointProvider implements PointDataProvider {

	/**
	 * Source of all metadata and relations; it is held, not copied.
	 */
	private final LegsRelationProvider relationProvider;

	public LegEndPointProvider(LegsRelationProvider relationProvider) {
		this.relationProvider = relationProvider;
	}

	@Override
	public String getName() {
		return "Leg End Locations";
	}

	@Override
	public String[] getAttributeNames() {
		return relationProvider.getAttributeNames();
	}

	@Override
	public Class<?>[] getAttributeTypes() {
		return relationProvider.getAttributeTypes();
	}

	@Override
	public long getDataVersion() {
		return relationProvider.getDataVersion();
	}

	@Override
	public long size() {
		// Counts relations, null ones included, which matches the iterator, since a null relation
		// still yields one item.
		return relationProvider.size();
	}

	@Override
	public Iterable<? extends DataPoint> getDataPoints() {
		// Nothing is read until a pass starts, because getRelations is called inside iterator, so
		// each pass sees the provider's relations as they are then.
		return new Iterable<DataPoint>() {

			@Override
			public Iterator<DataPoint> iterator() {
				// Each pass takes a fresh iterator over the relations.
				Iterator<? extends RelationData> iter = relationProvider.getRelations().iterator();
				return new Iterator<DataPoint>() {

					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public DataPoint next() {
						RelationData rel = iter.next();
						// A null relation gives a null point rather than a point with no
						// coordinates.
						if (rel == null) {
							return null;
						}
						return new EndDataPoint(rel);
					}

					@Override
					public void remove() {
						// Points are derived from relations, so removing one through this iterator
						// is not supported.
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
	
	/**
	 * Exposes the leg's destination, its to coordinates, with the leg's attributes unchanged.
	 */
	private static class EndDataPoint implements DataPoint {

		/**
		 * Wrapped relation; getX and getY read its to coordinates at call time.
		 */
		private final RelationData data;

		public EndDataPoint(RelationData data) {
			this.data = data;
		}

		@Override
		public Object getAttribute(int attributeIndex) {
			return data.getAttribute(attributeIndex);
		}

		@Override
		public double getX() {
			return data.getToX();
		}

		@Override
		public double getY() {
			return data.getToY();
		}
	}
}

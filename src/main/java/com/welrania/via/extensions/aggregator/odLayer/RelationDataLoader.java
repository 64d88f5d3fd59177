/*
 * Feeds the relations of one provider into the OD aggregation, each relation's from and to
 * coordinates serving directly as origin and destination, with no reprojection or skipping before
 * add.
 */
package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.via.data.relations.RelationData;
import com.welrania.via.data.relations.RelationDataProvider;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.ExtentCalculator;

import java.util.Set;

/**
 * Loads relations, which bring their origin and destination.
 */
class RelationDataLoader extends ODDataLoader {
	private final RelationDataProvider provider;

	RelationDataLoader(ODAggregatorLayer layer, ODDataSettings dataSettings, ODAggregatorAttribute attribute, Set<AggregationZone> zones,
			double defaultZoneValue, long version, double currentTime, ExtentCalculator extentCalculator, ConvexHull convexHull,
			RelationDataProvider provider) {
		super(layer, dataSettings, attribute, zones, defaultZoneValue, version, currentTime, extentCalculator, convexHull);
		this.provider = provider;
	}

	@Override
	protected void loadItems() {
		for (RelationData rd : provider.getRelations()) {
			// A false result means a newer load has begun; returning here lets run find the
			// version changed and discard what was collected.
			if (!add(rd, rd.getFromX(), rd.getFromY(), rd.getToX(), rd.getToY())) {
				return;
			}
		}
	}
}

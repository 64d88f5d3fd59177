/*
 * Feeds the points of one provider into the OD aggregation: a point's own position is the origin,
 * and two attributes, chosen by index in the settings, give the destination. When conversion is
 * enabled and both CRS are set, only the destination is reprojected.
 */
package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;
import com.welrania.via.utils.ConvexHull;
import com.welrania.via.utils.ExtentCalculator;

import java.util.Set;

import org.locationtech.jts.geom.Coordinate;

/**
 * Loads points: the point is the origin, two of its attributes give the destination, transformed
 * from one CRS to another when the settings ask for it. Points without a numeric destination are
 * skipped.
 */
class PointDataLoader extends ODDataLoader {
	private final PointDataProvider provider;

	PointDataLoader(ODAggregatorLayer layer, ODDataSettings dataSettings, ODAggregatorAttribute attribute, Set<AggregationZone> zones,
			double defaultZoneValue, long version, double currentTime, ExtentCalculator extentCalculator, ConvexHull convexHull,
			PointDataProvider provider) {
		super(layer, dataSettings, attribute, zones, defaultZoneValue, version, currentTime, extentCalculator, convexHull);
		this.provider = provider;
	}

	@Override
	protected void loadItems() {
		// Stays null unless conversion is on and both CRS are given; then destinations are used
		// exactly as read.
		CoordinateTransformation ct = null;
		if (dataSettings.convertCRS && dataSettings.fromCRS != null && dataSettings.toCRS != null) {
			ct = CoordinateTransformationFactory.getTransformation(dataSettings.fromCRS.getDescription(), dataSettings.toCRS.getDescription());
		}
		// A single Coordinate receives every reprojection, so the loop allocates no output object
		// per point.
		Coordinate dest = new Coordinate();
		for (DataPoint dp : provider.getDataPoints()) {
			double toX = DoubleUtils.asDouble(dp.getAttribute(dataSettings.destXAttributeIndex));
			double toY = DoubleUtils.asDouble(dp.getAttribute(dataSettings.destYAttributeIndex));
			// A destination that is NaN in either axis skips the point before add, so it is
			// neither filtered nor counted.
			if (Double.isNaN(toX) || Double.isNaN(toY)) {
				continue;
			}
			// The origin from dp.getX and dp.getY is passed on unchanged; only the destination
			// goes through the transformation.
			if (ct != null) {
				ct.reproject(toX, toY, dest);
				toX = dest.x;
				toY = dest.y;
			}
			// add returns false once a newer load has started, so the rest of the points are not
			// aggregated for an outdated version.
			if (!add(dp, dp.getX(), dp.getY(), toX, toY)) {
				return;
			}
		}
	}
}

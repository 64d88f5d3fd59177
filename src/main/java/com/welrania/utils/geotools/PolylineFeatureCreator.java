package com.welrania.utils.geotools;

import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;

/**
 * Creates line features with the attributes given to its {@link Builder}.
 */
public class PolylineFeatureCreator extends FeatureCreator {

	private PolylineFeatureCreator(Map<String, Class<?>> attributes) {
		super("polyline", LineString.class, attributes);
	}

	/**
	 * @param coordinates at least two points
	 */
	public SimpleFeature createPolyline(Coordinate[] coordinates, Map<String, Object> attributes, String id) {
		// JTS throws IllegalArgumentException for a single point; a null or empty array gives an
		// empty line.
		return createFeature(getGeometryFactory().createLineString(coordinates), attributes, id);
	}

	public static class Builder extends AbstractBuilder<Builder> {

		public PolylineFeatureCreator create() {
			return new PolylineFeatureCreator(attributes);
		}
	}
}

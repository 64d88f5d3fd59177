package com.welrania.utils.geotools;

import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

/**
 * Creates polygon features, without holes, with the attributes given to its {@link Builder}.
 */
public class PolygonFeatureCreator extends FeatureCreator {

	private PolygonFeatureCreator(Map<String, Class<?>> attributes) {
		super("polygon", Polygon.class, attributes);
	}

	/**
	 * @param coordinates the closed outline: the last point equals the first
	 */
	public SimpleFeature createPolygon(Coordinate[] coordinates, Map<String, Object> attributes, String id) {
		// JTS throws IllegalArgumentException for an outline that is not closed or has one to
		// three points; a null or empty array gives an empty polygon.
		return createFeature(getGeometryFactory().createPolygon(coordinates), attributes, id);
	}

	public static class Builder extends AbstractBuilder<Builder> {

		public PolygonFeatureCreator create() {
			return new PolygonFeatureCreator(attributes);
		}
	}
}

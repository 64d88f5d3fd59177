package com.welrania.utils.geotools;

import java.util.Collections;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

/**
 * Creates point features with the attributes given to its {@link Builder}.
 */
public class PointFeatureCreator extends FeatureCreator {

	/**
	 * The type is named "point" whatever the attributes.
	 */
	private PointFeatureCreator(Map<String, Class<?>> attributes) {
		super("point", Point.class, attributes);
	}

	/**
	 * @return a feature with no id and no attribute values
	 */
	public SimpleFeature createPoint(Coordinate coordinate) {
		// An empty map leaves every attribute null.
		return createPoint(coordinate, Collections.emptyMap(), null);
	}

	public SimpleFeature createPoint(Coordinate coordinate, Map<String, Object> attributes, String id) {
		// A null coordinate gives an empty point, which ShapeFileWriter writes as a null shape.
		return createFeature(getGeometryFactory().createPoint(coordinate), attributes, id);
	}

	public static class Builder extends AbstractBuilder<Builder> {

		public PointFeatureCreator create() {
			return new PointFeatureCreator(attributes);
		}
	}
}

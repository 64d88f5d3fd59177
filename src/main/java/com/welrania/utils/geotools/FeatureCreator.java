package com.welrania.utils.geotools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Common part of the feature creators: a feature type with a geometry attribute {@value #GEOMETRY}
 * first, then the given attributes in their order, and features of that type.
 */
abstract class FeatureCreator {

	/**
	 * The geometry is always the first attribute; createFeature relies on it being at index 0.
	 */
	static final String GEOMETRY = "the_geom";

	private final SimpleFeatureType featureType;
	private final GeometryFactory geometryFactory = new GeometryFactory();

	/**
	 * Attributes follow the map's iteration order; the builders pass a LinkedHashMap, so the order
	 * given is kept.
	 */
	FeatureCreator(String typeName, Class<? extends Geometry> geometryBinding, Map<String, Class<?>> attributes) {
		List<AttributeDescriptor> descriptors = new ArrayList<>();
		descriptors.add(new AttributeDescriptor(GEOMETRY, geometryBinding));
		for (Map.Entry<String, Class<?>> e : attributes.entrySet()) {
			descriptors.add(new AttributeDescriptor(e.getKey(), e.getValue()));
		}
		this.featureType = new SimpleFeatureType(typeName, descriptors, GEOMETRY);
	}

	public SimpleFeatureType getFeatureType() {
		return featureType;
	}

	public GeometryFactory getGeometryFactory() {
		return geometryFactory;
	}

	/**
	 * Values missing from {@code attributes} are null; the others are converted to their attribute's
	 * class where they are not of it already (numbers to other numbers, text to numbers, anything to
	 * text), and are null where that fails.
	 */
	SimpleFeature createFeature(Geometry geometry, Map<String, Object> attributes, String id) {
		List<AttributeDescriptor> descriptors = featureType.getAttributeDescriptors();
		Object[] values = new Object[descriptors.size()];
		values[0] = geometry;
		// Starts at 1 because index 0 holds the geometry.
		for (int i = 1; i < values.length; i++) {
			AttributeDescriptor d = descriptors.get(i);
			// A name missing from the map gives null, which convert passes through.
			values[i] = convert(attributes.get(d.getLocalName()), d.getType().getBinding());
		}
		return new SimpleFeature(id, featureType, values);
	}

	static Object convert(Object value, Class<?> binding) {
		// A value already of the class is returned as it is.
		if (value == null || binding.isInstance(value)) {
			return value;
		}
		if (binding == String.class) {
			return value.toString();
		}
		Number n;
		if (value instanceof Number) {
			n = (Number) value;
		} else {
			try {
				// Text is parsed as a double first, so "12.7" bound to Integer becomes 12 and
				// "1e3" becomes 1000.
				n = Double.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Narrowing follows Number's conversions and may not keep the value: the fraction is
		// dropped, and 300 as Byte is 44.
		if (binding == Double.class) return n.doubleValue();
		if (binding == Float.class) return n.floatValue();
		if (binding == Long.class) return n.longValue();
		if (binding == Integer.class) return n.intValue();
		if (binding == Short.class) return n.shortValue();
		if (binding == Byte.class) return n.byteValue();
		// Any other class, such as Boolean or Date, gives null for a value not already of it.
		return null;
	}

	/**
	 * Collects the attributes of the creators' builders.
	 */
	abstract static class AbstractBuilder<B extends AbstractBuilder<B>> {

		/**
		 * Without setAttributes the feature type holds only the geometry.
		 */
		Map<String, Class<?>> attributes = Collections.emptyMap();

		/**
		 * @param attributes the attribute names and value classes, in the order of the feature type
		 */
		@SuppressWarnings("unchecked")
		public B setAttributes(Map<String, Class<?>> attributes) {
			// Copied, so later changes to the caller's map do not reach the builder; the order the
			// caller's map iterates in is kept.
			this.attributes = new LinkedHashMap<>(attributes);
			// Returns the concrete builder so calls can be chained; the cast holds as long as each
			// subclass passes itself as B.
			return (B) this;
		}
	}
}

package org.geotools.api.feature.simple;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.feature.simple.SimpleFeature} (GeoTools is served by
 * no registry here): one feature, an id and one value per attribute of its type, the geometry a JTS
 * geometry.
 */
public final class SimpleFeature {

	private final String id;
	private final SimpleFeatureType type;
	private final Object[] values;

	/**
	 * @param values one value per attribute of {@code type}, in its order
	 */
	public SimpleFeature(String id, SimpleFeatureType type, Object[] values) {
		if (values.length != type.getAttributeDescriptors().size()) {
			throw new IllegalArgumentException(values.length + " values for " + type.getAttributeDescriptors().size() + " attributes");
		}
		this.id = id;
		this.type = type;
		this.values = values.clone();
	}

	public String getID() {
		return id;
	}

	public SimpleFeatureType getFeatureType() {
		return type;
	}

	public Object getDefaultGeometry() {
		return values[type.indexOf(type.getGeometryDescriptor().getLocalName())];
	}

	/**
	 * @return the value at the given position of the feature type's attributes
	 */
	public Object getAttribute(int index) {
		return values[index];
	}

	/**
	 * @return the value of the named attribute, or null if the type has no such attribute
	 */
	public Object getAttribute(String name) {
		int index = type.indexOf(name);
		return index < 0 ? null : values[index];
	}
}

package org.geotools.api.feature.simple;

import java.util.Collections;
import java.util.List;

import org.geotools.api.feature.type.AttributeDescriptor;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.feature.simple.SimpleFeatureType} (GeoTools is
 * served by no registry here): the ordered attributes of a kind of feature, one of which is its
 * geometry.
 */
public final class SimpleFeatureType {

	private final String typeName;
	private final List<AttributeDescriptor> descriptors;
	private final AttributeDescriptor geometryDescriptor;

	/**
	 * @param geometryName the name of the attribute among {@code descriptors} that holds the geometry
	 */
	public SimpleFeatureType(String typeName, List<AttributeDescriptor> descriptors, String geometryName) {
		this.typeName = typeName;
		this.descriptors = List.copyOf(descriptors);
		AttributeDescriptor geometry = null;
		for (AttributeDescriptor d : this.descriptors) {
			if (d.getLocalName().equals(geometryName)) {
				geometry = d;
			}
		}
		// This stub throws without a geometry; GeoTools allows that, giving a null geometry
		// descriptor.
		if (geometry == null) {
			throw new IllegalArgumentException("No attribute " + geometryName + " in " + typeName);
		}
		this.geometryDescriptor = geometry;
	}

	public String getTypeName() {
		return typeName;
	}

	public List<AttributeDescriptor> getAttributeDescriptors() {
		return Collections.unmodifiableList(descriptors);
	}

	public AttributeDescriptor getGeometryDescriptor() {
		return geometryDescriptor;
	}

	/**
	 * @return the position of the named attribute, or -1
	 */
	public int indexOf(String name) {
		for (int i = 0; i < descriptors.size(); i++) {
			if (descriptors.get(i).getLocalName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}

package org.geotools.api.feature.type;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.feature.type.AttributeType} (GeoTools is served by
 * no registry here): the Java class the values of an attribute have.
 */
public final class AttributeType {

	private final Class<?> binding;

	AttributeType(Class<?> binding) {
		this.binding = binding;
	}

	public Class<?> getBinding() {
		return binding;
	}
}

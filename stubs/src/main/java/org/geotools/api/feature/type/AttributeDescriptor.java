package org.geotools.api.feature.type;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.feature.type.AttributeDescriptor} (GeoTools is
 * served by no registry here): the name and value class of one attribute of a feature type. The
 * geometry is an attribute too, bound to a JTS geometry class.
 */
public final class AttributeDescriptor {

	private final String name;
	private final AttributeType type;

	public AttributeDescriptor(String name, Class<?> binding) {
		this.name = name;
		this.type = new AttributeType(binding);
	}

	/**
	 * @return the name, as {@link org.geotools.api.feature.simple.SimpleFeature#getAttribute(String)}
	 *         takes it
	 */
	public String getName() {
		// GeoTools returns a Name here, not String.
		return name;
	}

	public String getLocalName() {
		return name;
	}

	public AttributeType getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + ":" + type.getBinding().getSimpleName();
	}
}

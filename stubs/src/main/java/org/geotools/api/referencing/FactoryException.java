package org.geotools.api.referencing;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.referencing.FactoryException} (GeoTools is served by
 * no registry here): thrown when a coordinate reference system or a transformation between two of
 * them cannot be created.
 */
public class FactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public FactoryException(String message) {
		super(message);
	}

	public FactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}

package org.geotools.referencing.wkt;

/**
 * Stand-in for GeoTools' {@code org.geotools.referencing.wkt.UnformattableObjectException} (GeoTools
 * is served by no registry here): thrown when an object cannot be written as Well Known Text.
 */
public class UnformattableObjectException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	public UnformattableObjectException(String message) {
		super(message);
	}
}

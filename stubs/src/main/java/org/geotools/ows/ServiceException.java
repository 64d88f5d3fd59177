package org.geotools.ows;

/**
 * Stand-in for GeoTools' {@code org.geotools.ows.ServiceException} (GeoTools is served by no registry
 * here): an OGC web service answered with a service exception report.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}

package org.geotools.api.referencing.crs;

import java.util.Set;

import org.geotools.api.referencing.ReferenceIdentifier;

/**
 * Stand-in for GeoTools' {@code org.geotools.api.referencing.crs.CoordinateReferenceSystem} (GeoTools
 * is served by no registry here). Instances come from {@link org.geotools.referencing.CRS}, which
 * builds them with proj4j from the EPSG tables of proj4j-epsg.
 */
public interface CoordinateReferenceSystem {

	/**
	 * @return the name, in the code space of the authority that defined it, e.g. {@code EPSG:WGS 84}
	 */
	ReferenceIdentifier getName();

	/**
	 * @return the authority codes of this system, e.g. {@code EPSG:4326}
	 */
	Set<ReferenceIdentifier> getIdentifiers();

	/**
	 * @return the Well Known Text of this system
	 * @throws org.geotools.referencing.wkt.UnformattableObjectException if there is no WKT for it
	 */
	String toWKT();
}

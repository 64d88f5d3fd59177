package com.welrania.utils.geotools;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.referencing.CRS;

/**
 * Finds coordinate reference systems by their description and creates transformations between
 * them.
 */
public final class CoordinateTransformationFactory {

	/** the name "WGS84" stands for this code */
	private static final String WGS84 = "EPSG:4326";

	private CoordinateTransformationFactory() {
	}

	/**
	 * @param description an authority code such as {@code EPSG:2056}, the name {@code WGS84}, or the
	 *                    Well Known Text of a system
	 * @throws IllegalArgumentException if the description names no known system
	 */
	public static CoordinateReferenceSystem findCRS(String description) {
		// Trimmed for the checks only; the error message shows the description as given.
		String desc = description.trim();
		try {
			// Matched in any case, so "wgs84" is accepted too.
			if ("WGS84".equalsIgnoreCase(desc)) {
				return CRS.decode(WGS84);
			}
			// WKT holds brackets, an authority code never does.
			if (desc.indexOf('[') >= 0) {
				return CRS.parseWKT(desc);
			}
			// Anything else is taken as an authority code; an unknown code comes back as a
			// FactoryException.
			return CRS.decode(desc);
		} catch (FactoryException e) {
			throw new IllegalArgumentException("Unknown coordinate reference system: " + description, e);
		}
	}

	/**
	 * @param from the description of the source system, as {@link #findCRS(String)} takes it
	 * @param to   the description of the target system
	 */
	public static CoordinateTransformation getTransformation(String from, String to) {
		// Both descriptions are resolved first, so an unknown one fails with
		// IllegalArgumentException before any transformation is built.
		return getTransformation(findCRS(from), findCRS(to));
	}

	/**
	 * Each call builds a new transformation; where GeoTools finds none, this throws
	 * IllegalArgumentException.
	 */
	public static CoordinateTransformation getTransformation(CoordinateReferenceSystem from, CoordinateReferenceSystem to) {
		return new GeotoolsTransformation(from, to);
	}
}

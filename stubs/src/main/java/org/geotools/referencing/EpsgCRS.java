/*
 * A coordinate reference system known by its EPSG code and backed by a proj4j system: equality and
 * hash use the code alone, and toWKT asks CRS for text, throwing UnformattableObjectException
 * where it gets none.
 */
package org.geotools.referencing;

import java.util.Collections;
import java.util.Set;

import org.geotools.api.referencing.ReferenceIdentifier;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.referencing.wkt.UnformattableObjectException;

/**
 * Part of the stand-in for GeoTools' referencing (GeoTools is served by no registry here): a system
 * decoded by {@link CRS} from an EPSG code, backed by a proj4j system.
 */
final class EpsgCRS implements CoordinateReferenceSystem {

	private final String code;
	private final ReferenceIdentifier name;
	private final Set<ReferenceIdentifier> identifiers;
	final org.locationtech.proj4j.CoordinateReferenceSystem proj4;

	EpsgCRS(String code, String name, org.locationtech.proj4j.CoordinateReferenceSystem proj4) {
		this.code = code;
		this.name = new Identifier(CRS.EPSG, name);
		this.identifiers = Collections.singleton(new Identifier(CRS.EPSG, code));
		this.proj4 = proj4;
	}

	@Override
	public ReferenceIdentifier getName() {
		return name;
	}

	@Override
	public Set<ReferenceIdentifier> getIdentifiers() {
		return identifiers;
	}

	@Override
	public String toWKT() {
		String wkt = CRS.wkt(code);
		if (wkt == null) {
			throw new UnformattableObjectException("No WKT is known for EPSG:" + code);
		}
		return wkt;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EpsgCRS && ((EpsgCRS) o).code.equals(code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return CRS.EPSG + ":" + code + " " + name.getCode();
	}

	private static final class Identifier implements ReferenceIdentifier {
		private final String codeSpace;
		private final String code;

		Identifier(String codeSpace, String code) {
			this.codeSpace = codeSpace;
			this.code = code;
		}

		@Override
		public String getCode() {
			return code;
		}

		@Override
		public String getCodeSpace() {
			return codeSpace;
		}

		@Override
		public String toString() {
			return codeSpace + ":" + code;
		}
	}
}

package org.geotools.geopkg;

/**
 * Stand-in for GeoTools' {@code org.geotools.geopkg.FeatureEntry} (GeoTools is served by no registry
 * here): a feature table of a GeoPackage, as listed in its {@code gpkg_geometry_columns}.
 */
public class FeatureEntry {

	private final String tableName;
	private final String geometryColumn;
	private final String geometryType;

	FeatureEntry(String tableName, String geometryColumn, String geometryType) {
		this.tableName = tableName;
		this.geometryColumn = geometryColumn;
		this.geometryType = geometryType;
	}

	public String getTableName() {
		return tableName;
	}

	public String getGeometryColumn() {
		return geometryColumn;
	}

	/**
	 * @return the geometry type name, e.g. {@code MULTIPOLYGON}
	 */
	String getGeometryType() {
		// GeoTools returns Geometries, not String.
		return geometryType;
	}

	@Override
	public String toString() {
		return tableName;
	}
}

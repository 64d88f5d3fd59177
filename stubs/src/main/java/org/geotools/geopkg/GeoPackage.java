package org.geotools.geopkg;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.geotools.api.data.SimpleFeatureReader;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.data.DefaultTransaction;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.sqlite.SQLiteConfig;

/**
 * Stand-in for GeoTools' {@code org.geotools.geopkg.GeoPackage} (GeoTools is served by no registry
 * here): reads the feature tables of an OGC GeoPackage file through sqlite-jdbc, the geometries
 * with JTS's WKB reader. The file is opened read-only.
 */
public class GeoPackage {

	private final Connection connection;

	public GeoPackage(File file) throws IOException {
		if (!file.isFile()) {
			throw new IOException("No such file: " + file);
		}
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(true);
		try {
			this.connection = config.createConnection("jdbc:sqlite:" + file.getAbsolutePath());
		} catch (SQLException e) {
			throw new IOException("Cannot open " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the feature tables, in the order of {@code gpkg_contents}
	 */
	public List<FeatureEntry> features() throws IOException {
		List<FeatureEntry> entries = new ArrayList<>();
		String sql = "SELECT c.table_name, g.column_name, g.geometry_type_name FROM gpkg_contents c"
				+ " JOIN gpkg_geometry_columns g ON g.table_name = c.table_name WHERE c.data_type = ?";
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setString(1, "features");
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					entries.add(new FeatureEntry(rs.getString(1), rs.getString(2), rs.getString(3)));
				}
			}
		} catch (SQLException e) {
			throw new IOException("Cannot list the feature tables: " + e.getMessage(), e);
		}
		return entries;
	}

	/**
	 * @return the named feature table, or null if there is none
	 */
	public FeatureEntry feature(String name) throws IOException {
		for (FeatureEntry e : features()) {
			if (e.getTableName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Reads all features of a table. Attributes are the table's columns but its integer primary key,
	 * which gives the feature ids.
	 *
	 * @param filter      no filter is applied: must be null
	 * @param transaction not needed for reading
	 */
	public SimpleFeatureReader reader(FeatureEntry entry, Object filter, DefaultTransaction transaction) throws IOException {
		if (filter != null) {
			throw new IllegalArgumentException("Filters are not supported");
		}
		String table = "\"" + entry.getTableName().replace("\"", "\"\"") + "\"";
		try {
			List<AttributeDescriptor> descriptors = new ArrayList<>();
			List<String> columns = new ArrayList<>();
			String pk = null;
			try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
				while (rs.next()) {
					String name = rs.getString("name");
					String type = rs.getString("type");
					if (rs.getInt("pk") > 0 && type.toUpperCase(Locale.ROOT).startsWith("INT") && pk == null) {
						pk = name;
						continue;
					}
					columns.add(name);
					descriptors.add(new AttributeDescriptor(name, name.equals(entry.getGeometryColumn())
							? geometryBinding(entry.getGeometryType()) : binding(type)));
				}
			}
			SimpleFeatureType type = new SimpleFeatureType(entry.getTableName(), descriptors, entry.getGeometryColumn());
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT * FROM " + table);
			return new Reader(st, rs, type, columns, pk);
		} catch (SQLException e) {
			throw new IOException("Cannot read " + entry.getTableName() + ": " + e.getMessage(), e);
		}
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			// closing a read-only connection loses nothing
		}
	}

	private static Class<?> geometryBinding(String name) {
		switch (name == null ? "" : name.toUpperCase(Locale.ROOT)) {
			case "POINT": return Point.class;
			case "LINESTRING": return LineString.class;
			case "POLYGON": return Polygon.class;
			case "MULTIPOINT": return MultiPoint.class;
			case "MULTILINESTRING": return MultiLineString.class;
			case "MULTIPOLYGON": return MultiPolygon.class;
			default: return Geometry.class;
		}
	}

	/**
	 * The column types of the GeoPackage specification.
	 */
	private static Class<?> binding(String declared) {
		String t = declared == null ? "" : declared.toUpperCase(Locale.ROOT);
		if (t.equals("BOOLEAN")) return Boolean.class;
		if (t.equals("TINYINT") || t.equals("SMALLINT") || t.equals("MEDIUMINT")) return Integer.class;
		if (t.startsWith("INT")) return Long.class;
		if (t.equals("FLOAT") || t.equals("DOUBLE") || t.equals("REAL")) return Double.class;
		if (t.equals("BLOB")) return byte[].class;
		return String.class;
	}

	private static final class Reader implements SimpleFeatureReader {
		private final Statement statement;
		private final ResultSet rs;
		private final SimpleFeatureType type;
		private final List<String> columns;
		private final String pk;
		private final WKBReader wkb = new WKBReader();
		private boolean ahead = false;
		private boolean more = true;
		private int count = 0;

		Reader(Statement statement, ResultSet rs, SimpleFeatureType type, List<String> columns, String pk) {
			this.statement = statement;
			this.rs = rs;
			this.type = type;
			this.columns = columns;
			this.pk = pk;
		}

		@Override
		public boolean hasNext() throws IOException {
			if (!ahead && more) {
				try {
					more = rs.next();
				} catch (SQLException e) {
					throw new IOException(e.getMessage(), e);
				}
				ahead = true;
			}
			return more;
		}

		@Override
		public SimpleFeature next() throws IOException {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			ahead = false;
			count++;
			try {
				List<AttributeDescriptor> descriptors = type.getAttributeDescriptors();
				Object[] values = new Object[columns.size()];
				for (int i = 0; i < values.length; i++) {
					Class<?> binding = descriptors.get(i).getType().getBinding();
					values[i] = descriptors.get(i) == type.getGeometryDescriptor()
							? geometry(rs.getBytes(columns.get(i))) : value(rs.getObject(columns.get(i)), binding);
				}
				String id = type.getTypeName() + "." + (pk == null ? count : rs.getLong(pk));
				return new SimpleFeature(id, type, values);
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public void close() throws IOException {
			try {
				rs.close();
				statement.close();
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		private static Object value(Object o, Class<?> binding) {
			if (o == null) {
				return null;
			}
			if (binding == Boolean.class && o instanceof Number) return ((Number) o).intValue() != 0;
			if (binding == Integer.class && o instanceof Number) return ((Number) o).intValue();
			if (binding == Long.class && o instanceof Number) return ((Number) o).longValue();
			if (binding == Double.class && o instanceof Number) return ((Number) o).doubleValue();
			if (binding == String.class) return o.toString();
			return o;
		}

		/**
		 * A GeoPackage geometry: the header "GP", version, flags, srs id and an envelope whose size the
		 * flags give, then the geometry as WKB.
		 */
		private Geometry geometry(byte[] blob) throws IOException {
			if (blob == null) {
				return null;
			}
			if (blob.length < 8 || blob[0] != 'G' || blob[1] != 'P') {
				throw new IOException("Not a GeoPackage geometry");
			}
			int flags = blob[3];
			int envelope = (flags >> 1) & 0x07;
			int[] doubles = { 0, 4, 6, 6, 8 };
			if (envelope >= doubles.length) {
				throw new IOException("Invalid envelope indicator " + envelope);
			}
			int offset = 8 + 8 * doubles[envelope];
			try {
				return wkb.read(Arrays.copyOfRange(blob, offset, blob.length));
			} catch (ParseException e) {
				throw new IOException("Invalid geometry: " + e.getMessage(), e);
			}
		}
	}
}

/*
 * Collects features in memory and, on write, turns them into a shapefile set. Geometry records are
 * built first, so the .shp and .shx headers can carry the total length and the overall bounds. The
 * .shp records and their .shx index entries are then written in step. Last, the non-geometry
 * attributes go into a dBase table whose column types and widths come from the attribute bindings
 * and, for text, from the longest value. The shape type is fixed in the constructor from the
 * geometry binding and decides how every record is encoded; records and rows follow the order in
 * which features were added.
 */
package com.welrania.utils.geotools;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Writes features of one type as an ESRI shapefile: the geometries to {@code .shp} with its index
 * {@code .shx}, the other attributes to the dBase table {@code .dbf}, in UTF-8 as the {@code .cpg}
 * file says.
 * <p>
 * Features are collected by {@link #addFeature(SimpleFeature)}; nothing is written before
 * {@link #write()}.
 */
public class ShapeFileWriter {

	private static final Logger log = LogManager.getLogger(ShapeFileWriter.class);

	/**
	 * Shape type codes for the file header and each record; a null or empty geometry always gets
	 * NULL_SHAPE, whatever the file's type.
	 */
	static final int NULL_SHAPE = 0;
	static final int POINT = 1;
	static final int POLYLINE = 3;
	static final int POLYGON = 5;
	static final int MULTIPOINT = 8;

	/**
	 * Used for .dbf text, for measuring text column widths and for the .cpg content.
	 */
	private static final Charset DBF_CHARSET = StandardCharsets.UTF_8;

	private final String basename;
	private final SimpleFeatureType featureType;
	/**
	 * One of POINT, MULTIPOINT, POLYLINE or POLYGON; record() picks its encoding from this field,
	 * not from each geometry's own class.
	 */
	private final int shapeType;
	/**
	 * Held until write(); each feature gives one .shp record and one .dbf row.
	 */
	private final List<SimpleFeature> features = new ArrayList<>();

	/**
	 * @param filename the {@code .shp} file; the other files are written next to it
	 */
	public ShapeFileWriter(String filename, SimpleFeatureType featureType) {
		// Strips a .shp ending in any letter case, so "Roads.SHP" and "Roads" both give the base
		// "Roads" for all four files.
		this.basename = filename.toLowerCase(Locale.ROOT).endsWith(".shp") ? filename.substring(0, filename.length() - 4) : filename;
		this.featureType = featureType;
		// Throws IllegalArgumentException for a binding that maps to no shape type, such as plain
		// Geometry.
		this.shapeType = shapeType(featureType.getGeometryDescriptor().getType().getBinding());
	}

	public void addFeature(SimpleFeature feature) {
		features.add(feature);
	}

	/**
	 * Writes all features added so far, replacing existing files.
	 */
	public void write() throws IOException {
		// Each step opens its files anew and truncates existing ones; the .cpg holds the name of
		// the charset the .dbf text is encoded in.
		writeShapes();
		writeTable();
		Files.write(Paths.get(basename + ".cpg"), DBF_CHARSET.name().getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Lines and polygons share one code with their multi forms, while MultiPoint has its own.
	 */
	private static int shapeType(Class<?> binding) {
		if (Point.class.isAssignableFrom(binding)) return POINT;
		if (MultiPoint.class.isAssignableFrom(binding)) return MULTIPOINT;
		if (LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding)) return POLYLINE;
		if (Polygon.class.isAssignableFrom(binding) || MultiPolygon.class.isAssignableFrom(binding)) return POLYGON;
		throw new IllegalArgumentException("Shapefiles cannot hold geometries of " + binding);
	}

	/* ---- .shp and .shx ---- */

	private void writeShapes() throws IOException {
		List<ByteBuffer> records = new ArrayList<>(features.size());
		Envelope bounds = new Envelope();
		for (SimpleFeature f : features) {
			Geometry g = (Geometry) f.getDefaultGeometry();
			// Null and empty geometries add nothing to the bounds; if every geometry is null or
			// empty, the bounds stay null and header() writes zeros.
			if (g != null && !g.isEmpty()) {
				bounds.expandToInclude(g.getEnvelopeInternal());
			}
			records.add(record(g));
		}
		// Total .shp size in bytes is the 100 byte header plus, per record, an 8 byte record
		// header and its content; e.g. two points give 100 + 2 * (8 + 20) = 156.
		long shpLength = 100;
		for (ByteBuffer r : records) {
			shpLength += 8 + r.limit();
		}
		try (OutputStream shp = new BufferedOutputStream(Files.newOutputStream(Paths.get(basename + ".shp")));
				OutputStream shx = new BufferedOutputStream(Files.newOutputStream(Paths.get(basename + ".shx")))) {
			shp.write(header(shpLength, bounds).array());
			// The .shx holds one 8 byte entry per record, e.g. 3 records give 124 bytes, stored as
			// 62 words.
			shx.write(header(100 + 8L * records.size(), bounds).array());
			long offset = 100;
			// Record numbers start at 1.
			int number = 1;
			for (ByteBuffer r : records) {
				ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
				// The record header is big-endian: the record number and the content length in
				// words, e.g. 10 for a 20 byte point.
				head.putInt(number++).putInt(r.limit() / 2);
				shp.write(head.array());
				shp.write(r.array(), 0, r.limit());
				ByteBuffer index = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
				// The index entry gives the record's offset in the .shp in words, 50 for the first
				// record behind the 100 byte header, and the same content length as the record
				// header.
				index.putInt((int) (offset / 2)).putInt(r.limit() / 2);
				shx.write(index.array());
				offset += 8 + r.limit();
			}
		}
	}

	/**
	 * The 100 byte header of .shp and .shx; lengths count 16 bit words.
	 */
	private ByteBuffer header(long fileLength, Envelope bounds) {
		ByteBuffer b = ByteBuffer.allocate(100);
		// The file code and the length are big-endian, and the five ints between them stay zero.
		b.order(ByteOrder.BIG_ENDIAN).putInt(9994).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt((int) (fileLength / 2));
		// From the version on, fields are little-endian; the Z and M ranges after the bounding box
		// keep the zeros of the fresh buffer.
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
		boolean empty = bounds.isNull();
		b.putDouble(empty ? 0 : bounds.getMinX()).putDouble(empty ? 0 : bounds.getMinY());
		b.putDouble(empty ? 0 : bounds.getMaxX()).putDouble(empty ? 0 : bounds.getMaxY());
		return b;
	}

	/**
	 * The content of one record, without its 8 byte record header.
	 */
	private ByteBuffer record(Geometry g) {
		// Null and empty geometries become a 4 byte null shape record, whatever the file's shape
		// type.
		if (g == null || g.isEmpty()) {
			ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(NULL_SHAPE);
			return b;
		}
		switch (shapeType) {
			case POINT: {
				// Only the first coordinate is written.
				Coordinate c = g.getCoordinate();
				ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(POINT).putDouble(c.x).putDouble(c.y);
				return b;
			}
			case MULTIPOINT: {
				Coordinate[] cs = g.getCoordinates();
				// Layout is 4 bytes type, 32 bytes box, 4 bytes count, then 16 bytes per point; 3
				// points give 88 bytes.
				ByteBuffer b = ByteBuffer.allocate(40 + 16 * cs.length).order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(MULTIPOINT);
				putBox(b, g.getEnvelopeInternal());
				b.putInt(cs.length);
				for (Coordinate c : cs) {
					b.putDouble(c.x).putDouble(c.y);
				}
				return b;
			}
			case POLYLINE: {
				List<Coordinate[]> parts = new ArrayList<>();
				// A LineString counts as one geometry and becomes a single part; each line of a
				// MultiLineString becomes its own part.
				for (int i = 0; i < g.getNumGeometries(); i++) {
					parts.add(g.getGeometryN(i).getCoordinates());
				}
				return parts(POLYLINE, g.getEnvelopeInternal(), parts);
			}
			default: {
				// Outer rings run clockwise, holes counter-clockwise.
				List<Coordinate[]> parts = new ArrayList<>();
				// A Polygon is one geometry, while a MultiPolygon yields each of its polygons;
				// each one adds its outer ring and then its holes as parts.
				for (int i = 0; i < g.getNumGeometries(); i++) {
					Polygon p = (Polygon) g.getGeometryN(i);
					parts.add(oriented(p.getExteriorRing().getCoordinates(), false));
					for (int j = 0; j < p.getNumInteriorRing(); j++) {
						parts.add(oriented(p.getInteriorRingN(j).getCoordinates(), true));
					}
				}
				return parts(POLYGON, g.getEnvelopeInternal(), parts);
			}
		}
	}

	/**
	 * Returns a reversed copy when the ring runs the other way than wanted, or else the same
	 * array; rings of fewer than 4 coordinates are returned unchanged without testing their
	 * direction.
	 */
	private static Coordinate[] oriented(Coordinate[] ring, boolean counterClockwise) {
		if (ring.length >= 4 && Orientation.isCCW(ring) != counterClockwise) {
			Coordinate[] reversed = new Coordinate[ring.length];
			for (int i = 0; i < ring.length; i++) {
				reversed[i] = ring[ring.length - 1 - i];
			}
			return reversed;
		}
		return ring;
	}

	/**
	 * Builds a polyline or polygon record: type, box, part count, point count, the start index of
	 * each part within the point list, then all points.
	 */
	private static ByteBuffer parts(int type, Envelope box, List<Coordinate[]> parts) {
		int points = 0;
		for (Coordinate[] part : parts) {
			points += part.length;
		}
		// E.g. one polygon whose ring has 5 coordinates takes 44 + 4 + 80 = 128 bytes.
		ByteBuffer b = ByteBuffer.allocate(44 + 4 * parts.size() + 16 * points).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(type);
		putBox(b, box);
		b.putInt(parts.size()).putInt(points);
		int start = 0;
		for (Coordinate[] part : parts) {
			// Start indices count points, not bytes: parts of 5 and 4 points start at 0 and 5.
			b.putInt(start);
			start += part.length;
		}
		for (Coordinate[] part : parts) {
			for (Coordinate c : part) {
				b.putDouble(c.x).putDouble(c.y);
			}
		}
		return b;
	}

	private static void putBox(ByteBuffer b, Envelope e) {
		b.putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
	}

	/* ---- .dbf ---- */

	private static final int MAX_CHARS = 254;
	/**
	 * Numeric columns for fractions are 33 characters wide with 15 decimals; format() drops
	 * decimals when a value would be longer.
	 */
	private static final int DOUBLE_LENGTH = 33;
	private static final int DOUBLE_DECIMALS = 15;

	private void writeTable() throws IOException {
		List<AttributeDescriptor> columns = new ArrayList<>();
		for (AttributeDescriptor d : featureType.getAttributeDescriptors()) {
			// Every attribute except the default geometry becomes a column, in the type's order;
			// the check compares by identity with the descriptor the type returns.
			if (d != featureType.getGeometryDescriptor()) {
				columns.add(d);
			}
		}
		int n = columns.size();
		char[] types = new char[n];
		int[] lengths = new int[n];
		int[] decimals = new int[n];
		// Starts at 1 for the deletion flag that leads each row.
		int recordLength = 1;
		for (int i = 0; i < n; i++) {
			Class<?> binding = columns.get(i).getType().getBinding();
			if (binding == Double.class || binding == Float.class || binding == BigDecimal.class) {
				types[i] = 'N';
				lengths[i] = DOUBLE_LENGTH;
				decimals[i] = DOUBLE_DECIMALS;
			} else if (binding == Integer.class || binding == Short.class || binding == Byte.class) {
				types[i] = 'N';
				// 11 characters hold any int, including its sign.
				lengths[i] = 11;
			} else if (binding == Long.class) {
				types[i] = 'N';
				lengths[i] = 19;
			} else if (binding == Boolean.class) {
				types[i] = 'L';
				lengths[i] = 1;
			} else if (Date.class.isAssignableFrom(binding)) {
				types[i] = 'D';
				lengths[i] = 8;
			} else {
				// text, and anything else written as its text
				types[i] = 'C';
				// Width is the longest value's UTF-8 byte length over all features, at least 1 and
				// at most 254; longer values are cut in format().
				int max = 1;
				for (SimpleFeature f : features) {
					Object v = f.getAttribute(columns.get(i).getLocalName());
					if (v != null) {
						max = Math.max(max, v.toString().getBytes(DBF_CHARSET).length);
					}
				}
				lengths[i] = Math.min(max, MAX_CHARS);
			}
			recordLength += lengths[i];
		}

		// 32 byte table header, 32 bytes per column descriptor and the 0x0D terminator, so 3
		// columns give 129 bytes.
		int headerLength = 32 + 32 * n + 1;
		ByteBuffer header = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
		Calendar now = Calendar.getInstance();
		header.put((byte) 0x03);
		// Date of last update as years since 1900, month and day, one byte each.
		header.put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1)).put((byte) now.get(Calendar.DAY_OF_MONTH));
		// Row count, header length and row length go at byte offsets 4, 8 and 10.
		header.putInt(features.size()).putShort((short) headerLength).putShort((short) recordLength);
		header.position(32);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < n; i++) {
			String name = columns.get(i).getLocalName();
			// Non-ASCII characters in the name become '?' when encoded as US_ASCII.
			byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
			if (nameBytes.length > 10) {
				log.warn("Column name " + name + " is longer than the 10 characters a dBase table allows, it is cut.");
			}
			byte[] field = new byte[32];
			// The name takes at most 10 bytes; the rest of the 32 byte descriptor stays zero,
			// which also ends the name.
			System.arraycopy(nameBytes, 0, field, 0, Math.min(10, nameBytes.length));
			// Names that clash after cutting are only logged; both columns are still written.
			if (!names.add(new String(field, 0, Math.min(10, nameBytes.length), StandardCharsets.US_ASCII))) {
				log.warn("Column name " + name + " is not unique within its first 10 characters.");
			}
			// Type goes at byte 11, width at 16 and decimals at 17; widths up to 254 fit the
			// unsigned byte.
			field[11] = (byte) types[i];
			field[16] = (byte) lengths[i];
			field[17] = (byte) decimals[i];
			header.put(field);
		}
		header.put((byte) 0x0D);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
		try (OutputStream dbf = new BufferedOutputStream(Files.newOutputStream(Paths.get(basename + ".dbf")))) {
			dbf.write(header.array());
			byte[] record = new byte[recordLength];
			for (SimpleFeature f : features) {
				// Blanks the row, so the deletion flag reads as not deleted and empty values stay
				// blank.
				Arrays.fill(record, (byte) ' ');
				int pos = 1;
				for (int i = 0; i < n; i++) {
					Object v = f.getAttribute(columns.get(i).getLocalName());
					byte[] text = format(v, types[i], lengths[i], decimals[i], dateFormat);
					// E.g. "42" in an 11 character column is copied starting at pos + 9.
					if (types[i] == 'N') {
						// numbers are aligned right
						System.arraycopy(text, 0, record, pos + lengths[i] - text.length, text.length);
					} else {
						System.arraycopy(text, 0, record, pos, text.length);
					}
					pos += lengths[i];
				}
				dbf.write(record);
			}
			// 0x1A marks the end of the dBase file.
			dbf.write(0x1A);
		}
	}

	/**
	 * @return the value as the column holds it, at most {@code length} bytes; no bytes for null
	 */
	private static byte[] format(Object v, char type, int length, int decimals, SimpleDateFormat dateFormat) {
		String s;
		// Null, a non-number in a numeric column, NaN and infinity all give no bytes, which leaves
		// the field blank.
		if (v == null) {
			return new byte[0];
		}
		switch (type) {
			case 'N':
				if (!(v instanceof Number)) {
					return new byte[0];
				}
				if (decimals == 0) {
					// Integer columns take the value's long part, dropping any fraction.
					s = Long.toString(((Number) v).longValue());
				} else {
					double d = ((Number) v).doubleValue();
					if (Double.isNaN(d) || Double.isInfinite(d)) {
						return new byte[0];
					}
					// fewer decimals where the number is too long for the column
					BigDecimal bd = new BigDecimal(d);
					// The BigDecimal holds the double's exact binary value, rounded half up; e.g.
					// 1e20 needs 37 characters with 15 decimals and is cut down to 11 decimals to
					// fit 33.
					int places = decimals;
					s = bd.setScale(places, RoundingMode.HALF_UP).toPlainString();
					while (s.length() > length && places > 0) {
						places--;
						s = bd.setScale(places, RoundingMode.HALF_UP).toPlainString();
					}
				}
				break;
			case 'L':
				// Any value except Boolean.TRUE, including a non-Boolean, is written as F.
				s = Boolean.TRUE.equals(v) ? "T" : "F";
				break;
			case 'D':
				// yyyyMMdd gives 8 characters for four-digit years.
				s = dateFormat.format((Date) v);
				break;
			default:
				s = v.toString();
		}
		byte[] bytes = s.getBytes(DBF_CHARSET);
		// Numbers are never cut: one still too long without decimals is logged and left blank,
		// while other text is cut to the width.
		if (bytes.length > length) {
			if (type == 'N') {
				log.warn("The number " + s + " does not fit into its column of " + length + " characters, it is left empty.");
				return new byte[0];
			}
			bytes = cut(s, length);
		}
		return bytes;
	}

	/**
	 * Cuts text to at most {@code length} bytes without splitting a character.
	 */
	private static byte[] cut(String s, int length) {
		// Drops one character at a time from the end and re-encodes each time until the UTF-8
		// bytes fit; a low surrogate takes its high surrogate with it, so no pair is split. E.g.
		// "aé" cut to 2 bytes gives "a", because é takes 2 bytes.
		int end = s.length();
		byte[] bytes = s.getBytes(DBF_CHARSET);
		while (bytes.length > length) {
			end--;
			if (Character.isLowSurrogate(s.charAt(end))) {
				end--;
			}
			bytes = s.substring(0, end).getBytes(DBF_CHARSET);
		}
		return bytes;
	}
}

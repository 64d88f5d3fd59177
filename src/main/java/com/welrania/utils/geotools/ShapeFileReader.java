/*
 * Maps the .shp and .dbf files into memory and reads the shape type and the dBase field
 * descriptors once, in the constructor, to build the feature type. The feature source then hands
 * out collections whose iterators each start fresh at the first record. An iterator walks the .shp
 * records by the big-endian lengths in their headers and the .dbf rows by index, in step, so the
 * n-th shape is paired with the n-th table row. geometry() decodes each record's little-endian
 * content, with polygons() assembling polygons from rings. binding() picks a class for each
 * column, and the iterator converts field text to that class.
 */
package com.welrania.utils.geotools;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * Reads an ESRI shapefile: the geometries from {@code .shp}, the attributes from the dBase table
 * {@code .dbf} next to it. Points become {@link Point}s, multipoints {@link MultiPoint}s, polylines
 * {@link MultiLineString}s and polygons {@link MultiPolygon}s; z and m values are dropped.
 */
public class ShapeFileReader implements Closeable {

	/**
	 * Uses the creators' geometry attribute name, so read and created feature types name their
	 * geometry the same way.
	 */
	private static final String GEOMETRY = FeatureCreator.GEOMETRY;

	private final GeometryFactory factory = new GeometryFactory();
	private final Charset charset;
	/**
	 * Read only through duplicates or absolute gets, so its position stays untouched and several
	 * iterators can read it at once.
	 */
	private final ByteBuffer shp;
	/**
	 * Set to little-endian in the constructor and read only with absolute gets.
	 */
	private final ByteBuffer dbf;
	private final SimpleFeatureType featureType;
	private final SimpleFeatureSource source;

	/* the table's layout */
	private final int numRecords;
	/**
	 * Byte offset of the first table row.
	 */
	private final int headerLength;
	/**
	 * Bytes per row, including the leading deletion flag; row n starts at headerLength + n *
	 * recordLength.
	 */
	private final int recordLength;
	private final List<Field> fields = new ArrayList<>();

	/**
	 * One table column: offset from the start of a row, and length and decimals as declared in the
	 * header.
	 */
	private static final class Field {
		String name;
		char type;
		int offset;
		int length;
		int decimals;
	}

	/**
	 * @param filename the {@code .shp} file
	 * @param charset  the encoding of the text in the {@code .dbf} file
	 */
	public ShapeFileReader(String filename, Charset charset) throws IOException {
		this.charset = charset;
		// Drops a .shp ending in any case, so both "roads" and "roads.SHP" open roads.shp and
		// roads.dbf.
		String base = filename.toLowerCase(Locale.ROOT).endsWith(".shp") ? filename.substring(0, filename.length() - 4) : filename;
		this.shp = map(Paths.get(base + ".shp"));
		this.dbf = map(Paths.get(base + ".dbf"));

		// The file code 9994 is big-endian at byte 0; a duplicate carries the order, leaving shp
		// as mapped.
		if (shp.duplicate().order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) {
			throw new IOException(filename + " is no shapefile");
		}
		// The header's shape type is little-endian at byte 32.
		int shapeType = shp.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt(32);

		dbf.order(ByteOrder.LITTLE_ENDIAN);
		numRecords = dbf.getInt(4);
		// Header numbers are little-endian; the 16-bit lengths are masked so values above 32767
		// stay positive.
		headerLength = dbf.getShort(8) & 0xFFFF;
		recordLength = dbf.getShort(10) & 0xFFFF;
		List<AttributeDescriptor> descriptors = new ArrayList<>();
		// Z and M variants share the base type's last digit (15 PolygonZ and 25 PolygonM both give
		// 5), so % 10 maps them to it.
		descriptors.add(new AttributeDescriptor(GEOMETRY, geometryBinding(shapeType % 10)));
		// Field data starts at byte 1 of each row, after the deletion flag.
		int offset = 1;
		// Descriptors are 32 bytes each, from byte 32; the loop stops at the 0x0D terminator or at
		// the header's end.
		for (int pos = 32; pos + 32 <= headerLength && dbf.get(pos) != 0x0D; pos += 32) {
			Field f = new Field();
			byte[] name = new byte[11];
			dbf.get(pos, name);
			int len = 0;
			// The 11-byte name is zero-padded; it ends at the first zero.
			while (len < 11 && name[len] != 0) {
				len++;
			}
			f.name = new String(name, 0, len, StandardCharsets.ISO_8859_1).trim();
			f.type = (char) dbf.get(pos + 11);
			// Unsigned bytes, so a 254-wide column reads as 254, not -2.
			f.length = dbf.get(pos + 16) & 0xFF;
			f.decimals = dbf.get(pos + 17) & 0xFF;
			f.offset = offset;
			offset += f.length;
			fields.add(f);
			descriptors.add(new AttributeDescriptor(f.name, binding(f)));
		}
		// The type name is the file name without extension, e.g. roads for /data/roads.shp.
		String typeName = Paths.get(base).getFileName().toString();
		this.featureType = new SimpleFeatureType(typeName, descriptors, GEOMETRY);
		this.source = new SimpleFeatureSource() {
			@Override
			public SimpleFeatureType getSchema() {
				return featureType;
			}

			@Override
			public SimpleFeatureCollection getFeatures() {
				// A constructor reference, so each iterator the collection gives is a new
				// FeatureIterator at the first record.
				return FeatureIterator::new;
			}
		};
	}

	/**
	 * Opens the shapefile with the dBase text read as ISO-8859-1.
	 */
	public static SimpleFeatureSource readShpFile(String filename) throws IOException {
		return new ShapeFileReader(filename, StandardCharsets.ISO_8859_1).getFeatureSource();
	}

	public static SimpleFeatureType getFeatureType(SimpleFeatureSource source) {
		return source.getSchema();
	}

	public SimpleFeatureSource getFeatureSource() {
		return source;
	}

	public SimpleFeatureType getFeatureType() {
		return featureType;
	}

	/**
	 * The files are mapped into memory and closed again when opened, so nothing is left to release.
	 */
	@Override
	public void close() {
	}

	private static ByteBuffer map(Path path) throws IOException {
		try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
			// The mapping stays valid after try-with-resources closes the channel.
			return ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
		}
	}

	private static Class<? extends Geometry> geometryBinding(int baseType) {
		switch (baseType) {
			case ShapeFileWriter.POINT: return Point.class;
			case ShapeFileWriter.POLYLINE: return MultiLineString.class;
			case ShapeFileWriter.POLYGON: return MultiPolygon.class;
			case ShapeFileWriter.MULTIPOINT: return MultiPoint.class;
			default: return Geometry.class;
		}
	}

	private static Class<?> binding(Field f) {
		switch (f.type) {
			case 'N':
				if (f.decimals == 0) {
					// N(10,0) gives Integer, N(15,0) Long, N(25,0) and N(12,2) Double.
					return f.length <= 11 ? Integer.class : f.length <= 19 ? Long.class : Double.class;
				}
				return Double.class;
			case 'F':
				return Double.class;
			case 'L':
				return Boolean.class;
			case 'D':
				return java.util.Date.class;
			default:
				// Character columns and any other type are read as text.
				return String.class;
		}
	}

	private final class FeatureIterator implements SimpleFeatureIterator {

		/**
		 * Records start after the 100-byte main header.
		 */
		private int shpPos = 100;
		private int record = 0;
		/**
		 * The file length at byte 24 counts 16-bit words, so it is doubled; 50 words is the header
		 * alone, giving no records.
		 */
		private final int shpEnd = shp.duplicate().order(ByteOrder.BIG_ENDIAN).getInt(24) * 2;
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);

		@Override
		public boolean hasNext() {
			// Ends at the table's row count or when no full 8-byte record header fits before the
			// declared length or the mapped end, whichever comes first.
			return record < numRecords && shpPos + 8 <= Math.min(shpEnd, shp.limit());
		}

		@Override
		public SimpleFeature next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			ByteBuffer b = shp.duplicate().order(ByteOrder.BIG_ENDIAN);
			// The content length is in 16-bit words too; position and limit confine b to this
			// record's content.
			int contentLength = b.getInt(shpPos + 4) * 2;
			b.position(shpPos + 8);
			b.limit(shpPos + 8 + contentLength);
			// Advanced before decoding, so the next call starts at the following record header.
			shpPos += 8 + contentLength;

			List<AttributeDescriptor> descriptors = featureType.getAttributeDescriptors();
			Object[] values = new Object[descriptors.size()];
			// The slice starts at the content, so geometry() reads the shape type at position 0,
			// little-endian.
			values[0] = geometry(b.slice().order(ByteOrder.LITTLE_ENDIAN));
			// With header length 97 and row length 51, record 2 starts at 97 + 2 * 51 = 199.
			int recordStart = headerLength + record * recordLength;
			for (int i = 0; i < fields.size(); i++) {
				values[i + 1] = value(fields.get(i), descriptors.get(i + 1).getType().getBinding(), recordStart);
			}
			record++;
			// record is already incremented, so ids count from 1, e.g. roads.1 for the first
			// record.
			return new SimpleFeature(featureType.getTypeName() + "." + record, featureType, values);
		}

		@Override
		public void close() {
		}

		private Object value(Field f, Class<?> binding, int recordStart) {
			byte[] raw = new byte[f.length];
			dbf.get(recordStart + f.offset, raw);
			// Only text columns use the given charset; numbers, logicals and dates are read as
			// ISO-8859-1.
			String text = new String(raw, binding == String.class ? charset : StandardCharsets.ISO_8859_1).trim();
			if (binding == String.class) {
				return text;
			}
			// A blank non-text field is null.
			if (text.isEmpty()) {
				return null;
			}
			try {
				if (binding == Integer.class) {
					long l = Long.parseLong(text);
					// An 11-digit column can exceed int range; 99999999999 is kept as a Long
					// instead of wrapping.
					return l == (int) l ? (Object) (int) l : (Object) l;
				} else if (binding == Long.class) {
					return Long.parseLong(text);
				} else if (binding == Double.class) {
					return Double.parseDouble(text);
				} else if (binding == Boolean.class) {
					char c = Character.toUpperCase(text.charAt(0));
					// T or Y is true, F or N false, anything else, such as ?, null.
					return c == 'T' || c == 'Y' ? Boolean.TRUE : c == 'F' || c == 'N' ? Boolean.FALSE : null;
				} else {
					// Dates are stored as yyyyMMdd; each iterator has its own SimpleDateFormat,
					// which is not thread-safe.
					return dateFormat.parse(text);
				}
			} catch (NumberFormatException | ParseException e) {
				// a value the column's type cannot hold, e.g. overflow stars
				return null;
			}
		}
	}

	/**
	 * @param b the content of one record, positioned at its shape type
	 */
	private Geometry geometry(ByteBuffer b) {
		// Z and M variants share the base digit, so % 10 picks the decoder; only x and y are read,
		// and z and m are left behind.
		int type = b.getInt();
		int base = type % 10;
		switch (base) {
			case ShapeFileWriter.NULL_SHAPE:
				return null;
			case ShapeFileWriter.POINT:
				return factory.createPoint(new Coordinate(b.getDouble(), b.getDouble()));
			case ShapeFileWriter.MULTIPOINT: {
				// Skips the 32-byte bounding box of four doubles.
				b.position(b.position() + 32);
				Coordinate[] cs = new Coordinate[b.getInt()];
				for (int i = 0; i < cs.length; i++) {
					cs[i] = new Coordinate(b.getDouble(), b.getDouble());
				}
				return factory.createMultiPointFromCoords(cs);
			}
			case ShapeFileWriter.POLYLINE:
			case ShapeFileWriter.POLYGON: {
				// After the bounding box come the part count, the point count, each part's start
				// index into the points, then the points.
				b.position(b.position() + 32);
				int numParts = b.getInt();
				int numPoints = b.getInt();
				int[] starts = new int[numParts + 1];
				for (int i = 0; i < numParts; i++) {
					starts[i] = b.getInt();
				}
				// The sentinel makes each part's length starts[i+1] - starts[i]; starts {0, 5}
				// with 9 points gives parts of 5 and 4 points.
				starts[numParts] = numPoints;
				List<Coordinate[]> parts = new ArrayList<>(numParts);
				for (int i = 0; i < numParts; i++) {
					Coordinate[] cs = new Coordinate[starts[i + 1] - starts[i]];
					for (int j = 0; j < cs.length; j++) {
						cs[j] = new Coordinate(b.getDouble(), b.getDouble());
					}
					parts.add(cs);
				}
				if (base == ShapeFileWriter.POLYLINE) {
					LineString[] lines = new LineString[numParts];
					for (int i = 0; i < numParts; i++) {
						lines[i] = factory.createLineString(parts.get(i));
					}
					return factory.createMultiLineString(lines);
				}
				return polygons(parts);
			}
			default:
				throw new IllegalArgumentException("Unsupported shape type " + type);
		}
	}

	/**
	 * Clockwise rings are outer rings; each counter-clockwise ring is a hole of the first outer ring
	 * holding it, or an outer ring of its own where none does.
	 */
	private MultiPolygon polygons(List<Coordinate[]> rings) {
		List<LinearRing> shells = new ArrayList<>();
		List<List<LinearRing>> holes = new ArrayList<>();
		List<LinearRing> counterClockwise = new ArrayList<>();
		for (Coordinate[] cs : rings) {
			LinearRing ring = factory.createLinearRing(cs);
			// Orientation.isCCW needs at least four points, so shorter rings skip the test and
			// count as shells.
			if (cs.length >= 4 && Orientation.isCCW(cs)) {
				counterClockwise.add(ring);
			} else {
				shells.add(ring);
				// holes stays parallel to shells: index i holds the holes of shell i.
				holes.add(new ArrayList<>());
			}
		}
		for (LinearRing hole : counterClockwise) {
			int owner = -1;
			// The first matching shell in list order wins; the envelope check filters cheaply
			// before testing the hole's first vertex against the ring.
			for (int i = 0; i < shells.size() && owner < 0; i++) {
				if (shells.get(i).getEnvelopeInternal().covers(hole.getEnvelopeInternal())
						&& PointLocation.isInRing(hole.getCoordinateN(0), shells.get(i).getCoordinates())) {
					owner = i;
				}
			}
			if (owner >= 0) {
				holes.get(owner).add(hole);
			} else {
				// The ring becomes a shell itself; later counter-clockwise rings are tested
				// against it as well, since the search runs over the grown list.
				shells.add(hole);
				holes.add(new ArrayList<>());
			}
		}
		Polygon[] polygons = new Polygon[shells.size()];
		for (int i = 0; i < polygons.length; i++) {
			polygons[i] = factory.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
		}
		// Always a MultiPolygon, even for one ring, matching the MultiPolygon binding of polygon
		// files.
		return factory.createMultiPolygon(polygons);
	}
}

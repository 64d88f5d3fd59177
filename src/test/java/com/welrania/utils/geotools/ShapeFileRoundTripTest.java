/*
 * Writes point, line and polygon shapefiles with the feature creators and ShapeFileWriter into a
 * temporary directory, then reads them back with ShapeFileReader and compares geometries,
 * attribute types and values. Each creator builds its feature type from an ordered map of
 * attribute names to classes. The writer takes that type and the added features and writes the
 * file on write(), and the reader supplies both the stored type and the features.
 */
package com.welrania.utils.geotools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class ShapeFileRoundTripTest {

	@TempDir
	Path dir;

	/**
	 * Collects every feature of a file and closes the feature iterator before the reader is
	 * closed.
	 */
	private List<SimpleFeature> readAll(String filename) throws Exception {
		List<SimpleFeature> features = new ArrayList<>();
		try (ShapeFileReader reader = new ShapeFileReader(filename, StandardCharsets.UTF_8)) {
			SimpleFeatureIterator it = reader.getFeatureSource().getFeatures().features();
			while (it.hasNext()) {
				features.add(it.next());
			}
			it.close();
		}
		return features;
	}

	@Test
	void pointsKeepTheirPositionAndAttributes() throws Exception {
		// LinkedHashMap keeps the insertion order; one descriptor comes before ID, so DEP_07 and
		// LENGTH sit at indexes 2 and 3 below.
		Map<String, Class<?>> types = new LinkedHashMap<>();
		types.put("ID", String.class);
		types.put("DEP_07", Integer.class);
		types.put("LENGTH", Double.class);
		PointFeatureCreator creator = new PointFeatureCreator.Builder().setAttributes(types).create();
		String filename = dir.resolve("stops.shp").toString();
		ShapeFileWriter writer = new ShapeFileWriter(filename, creator.getFeatureType());
		Map<String, Object> values = new HashMap<>();
		values.put("ID", "Zürich HB");
		values.put("DEP_07", 12);
		// A float is given for a Double attribute, and 1234.5 is exact in float, so it must read
		// back as the double 1234.5.
		values.put("LENGTH", 1234.5f);
		writer.addFeature(creator.createPoint(new Coordinate(2683000.25, 1248000.75), values, "1"));
		values.clear();
		values.put("ID", "x");
		writer.addFeature(creator.createPoint(new Coordinate(-1, -2), values, "2"));
		writer.write();

		try (ShapeFileReader reader = new ShapeFileReader(filename, StandardCharsets.UTF_8)) {
			SimpleFeatureType schema = reader.getFeatureType();
			assertEquals(Integer.class, schema.getAttributeDescriptors().get(2).getType().getBinding());
			assertEquals(Double.class, schema.getAttributeDescriptors().get(3).getType().getBinding());
		}
		List<SimpleFeature> read = readAll(filename);
		assertEquals(2, read.size());
		Point p = (Point) read.get(0).getDefaultGeometry();
		// Exact equality: the fractions .25 and .75 must survive unchanged.
		assertEquals(2683000.25, p.getX());
		assertEquals(1248000.75, p.getY());
		assertEquals("Zürich HB", read.get(0).getAttribute("ID"));
		assertEquals(12, read.get(0).getAttribute("DEP_07"));
		assertEquals(1234.5, read.get(0).getAttribute("LENGTH"));
		// values left out stay empty rather than becoming 0
		assertNull(read.get(1).getAttribute("DEP_07"));
		assertNull(read.get(1).getAttribute("LENGTH"));
	}

	@Test
	void linesAndPolygonsKeepTheirShape() throws Exception {
		Map<String, Class<?>> types = new LinkedHashMap<>();
		types.put("ID", String.class);
		Map<String, Object> values = new HashMap<>();
		values.put("ID", "l1");

		PolylineFeatureCreator lines = new PolylineFeatureCreator.Builder().setAttributes(types).create();
		String lineFile = dir.resolve("links.shp").toString();
		ShapeFileWriter writer = new ShapeFileWriter(lineFile, lines.getFeatureType());
		Coordinate[] route = { new Coordinate(0, 0), new Coordinate(10, 0), new Coordinate(10, 5) };
		writer.addFeature(lines.createPolyline(route, values, "l1"));
		writer.write();
		// The line comes back as a MultiLineString holding one line with the same three points in
		// the same order.
		Geometry line = (Geometry) readAll(lineFile).get(0).getDefaultGeometry();
		assertTrue(line.equalsExact(lines.getGeometryFactory().createMultiLineString(
				new org.locationtech.jts.geom.LineString[] { lines.getGeometryFactory().createLineString(route) })));

		PolygonFeatureCreator polygons = new PolygonFeatureCreator.Builder().setAttributes(types).create();
		String polygonFile = dir.resolve("areas.shp").toString();
		writer = new ShapeFileWriter(polygonFile, polygons.getFeatureType());
		Coordinate[] outline = { new Coordinate(0, 0), new Coordinate(4, 0), new Coordinate(4, 3), new Coordinate(0, 3), new Coordinate(0, 0) };
		SimpleFeature written = polygons.createPolygon(outline, values, "a1");
		writer.addFeature(written);
		writer.write();
		SimpleFeature read = readAll(polygonFile).get(0);
		// The polygon comes back as a MultiPolygon with one member and no holes.
		MultiPolygon mp = (MultiPolygon) read.getDefaultGeometry();
		assertEquals(1, mp.getNumGeometries());
		Polygon p = (Polygon) mp.getGeometryN(0);
		assertEquals(0, p.getNumInteriorRing());
		// The 4 by 3 rectangle has area 12.
		assertEquals(12.0, p.getArea());
		// equalsTopo compares the shape itself, so the ring may come back with another start point
		// or direction.
		assertTrue(p.equalsTopo((Geometry) written.getDefaultGeometry()));
		// The values map still holds "l1" from the line, so the polygon carries that ID too.
		assertEquals("l1", read.getAttribute("ID"));
	}
}

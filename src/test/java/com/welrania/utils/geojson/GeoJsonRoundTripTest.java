/*
 * Writes a point stop and a line link into memory, with either the feature-collection writer or
 * the GeoJSON-lines writer, reads the bytes back with the matching reader and checks the
 * geometries and properties that come back. Both features take the same HashMap, which is cleared
 * between them, so the checks fail if the first feature's properties are taken from the map only
 * after it was cleared.
 */
package com.welrania.utils.geojson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geojson.Feature;
import org.geojson.LineString;
import org.geojson.LngLatAlt;
import org.geojson.Point;
import org.junit.jupiter.api.Test;

public class GeoJsonRoundTripTest {

	/**
	 * Two features written through one reused properties map, as the exporters do it.
	 */
	private static byte[] write(boolean lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both writers share the GeoJsonWriter type, so the rest of the method does not depend on
		// which one is chosen.
		try (GeoJsonWriter writer = lines ? new GeoJsonLWriter(out) : new GeoJsonFeatureCollectionWriter(out)) {
			Map<String, Object> properties = new HashMap<>();
			Feature stop = new Feature();
			stop.setGeometry(new Point(8.5, 47.25));
			properties.put("NAME", "Zürich HB");
			properties.put("DEP_07", 12);
			stop.setProperties(properties);
			writer.addFeature(stop);

			Feature link = new Feature();
			link.setGeometry(new LineString(new LngLatAlt(0, 0), new LngLatAlt(1, 2)));
			properties.clear();
			properties.put("LENGTH", 2.5);
			link.setProperties(properties);
			writer.addFeature(link);
			// write() runs before the writer is closed at the end of the try block.
			writer.write();
		}
		return out.toByteArray();
	}

	private static void assertKept(List<Feature> features) {
		assertEquals(2, features.size());
		assertEquals(new Point(8.5, 47.25), features.get(0).getGeometry());
		assertEquals("Zürich HB", features.get(0).getProperty("NAME"));
		// The count must come back as an Integer, not as a double.
		assertEquals(12, (Integer) features.get(0).getProperty("DEP_07"));
		// Two properties for the stop prove the clear() before the link did not reach the stop's
		// written properties.
		assertEquals(2, features.get(0).getProperties().size());
		assertEquals(new LineString(new LngLatAlt(0, 0), new LngLatAlt(1, 2)), features.get(1).getGeometry());
		assertEquals(2.5, (Double) features.get(1).getProperty("LENGTH"));
		// The link must hold only LENGTH, since NAME and DEP_07 were removed from the shared map
		// before it was filled again.
		assertEquals(1, features.get(1).getProperties().size());
	}

	@Test
	void featureCollectionKeepsFeaturesAndProperties() throws Exception {
		assertKept(GeoJsonFeatureCollectionReader.readStream(new ByteArrayInputStream(write(false))).getFeatures());
	}

	@Test
	void geoJsonLinesKeepFeaturesAndProperties() throws Exception {
		List<Feature> features = new ArrayList<>();
		// The lines reader passes each feature to the consumer instead of returning a collection.
		GeoJsonLReader.readStream(new ByteArrayInputStream(write(true)), StandardCharsets.UTF_8, features::add);
		assertKept(features);
	}
}

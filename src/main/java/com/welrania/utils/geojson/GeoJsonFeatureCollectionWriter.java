/*
 * Streams one FeatureCollection without holding features in memory. The opening text goes out
 * before the first feature, a comma before each later one, and the closing brackets in write();
 * the count of features added decides which.
 */
package com.welrania.utils.geojson;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.geojson.Feature;

/**
 * Writes one GeoJSON FeatureCollection holding all features added.
 */
public class GeoJsonFeatureCollectionWriter extends GeoJsonWriter {

	private static final byte[] START = "{\"type\":\"FeatureCollection\",\"features\":[".getBytes(StandardCharsets.UTF_8);
	private static final byte[] END = "]}".getBytes(StandardCharsets.UTF_8);

	private int count = 0;

	public GeoJsonFeatureCollectionWriter(OutputStream out) {
		super(out);
	}

	@Override
	public void addFeature(Feature feature) throws IOException {
		if (count == 0) {
			out.write(START);
		} else {
			out.write(',');
		}
		out.write(MAPPER.writeValueAsBytes(feature));
		count++;
	}

	@Override
	public void write() throws IOException {
		// With no features added the opening was never written, so it is written here, giving
		// {"type":"FeatureCollection","features":[]}.
		if (count == 0) {
			out.write(START);
		}
		out.write(END);
		out.flush();
	}
}

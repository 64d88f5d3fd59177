/*
 * Parses a whole GeoJSON FeatureCollection from a stream in one call, with the Jackson mapper the
 * writers also use.
 */
package com.welrania.utils.geojson;

import java.io.IOException;
import java.io.InputStream;

import org.geojson.FeatureCollection;

/**
 * Reads a GeoJSON FeatureCollection.
 */
public final class GeoJsonFeatureCollectionReader {

	private GeoJsonFeatureCollectionReader() {
	}

	public static FeatureCollection readStream(InputStream stream) throws IOException {
		return GeoJsonWriter.MAPPER.readValue(stream, FeatureCollection.class);
	}
}

/*
 * Writes each feature as one line of JSON as soon as it is added, the form the line-delimited
 * reader reads back; write() only flushes.
 */
package com.welrania.utils.geojson;

import java.io.IOException;
import java.io.OutputStream;

import org.geojson.Feature;

/**
 * Writes line-delimited GeoJSON: one feature per line.
 */
public class GeoJsonLWriter extends GeoJsonWriter {

	public GeoJsonLWriter(OutputStream out) {
		super(out);
	}

	@Override
	public void addFeature(Feature feature) throws IOException {
		out.write(MAPPER.writeValueAsBytes(feature));
		out.write('\n');
	}

	@Override
	public void write() throws IOException {
		out.flush();
	}
}

package com.welrania.utils.geojson;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import org.geojson.Feature;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes GeoJSON features to a stream. Each feature is written when it is added, so the caller may
 * change or reuse its objects afterwards; {@link #write()} finishes the output.
 */
public abstract class GeoJsonWriter implements Closeable {

	/**
	 * One mapper serves all readers and writers of this package.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Owned by the writer: close() closes it, and write() only flushes it.
	 */
	final OutputStream out;

	GeoJsonWriter(OutputStream out) {
		this.out = out;
	}

	public abstract void addFeature(Feature feature) throws IOException;

	/**
	 * Finishes the output after the last feature and flushes it.
	 */
	public abstract void write() throws IOException;

	/**
	 * Closes the stream written to.
	 */
	@Override
	public void close() throws IOException {
		out.close();
	}
}

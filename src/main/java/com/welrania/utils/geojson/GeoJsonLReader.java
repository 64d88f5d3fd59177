package com.welrania.utils.geojson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.function.Consumer;

import org.geojson.Feature;

/**
 * Reads line-delimited GeoJSON: one feature per line. Blank lines are skipped, and the record
 * separator that GeoJSON text sequences put before each feature is dropped.
 */
public final class GeoJsonLReader {

	private static final char RECORD_SEPARATOR = '\u001E';

	private GeoJsonLReader() {
	}

	/**
	 * Hands each feature to {@code handler} as soon as it is read.
	 */
	public static void readStream(InputStream stream, Charset charset, Consumer<Feature> handler) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
		String line;
		// Each feature reaches the handler before the next line is read, so a line that fails to
		// parse leaves the earlier features handled.
		while ((line = reader.readLine()) != null) {
			String json = line.trim();
			// A line holding only the separator is empty once it is dropped, and is skipped like a
			// blank line.
			if (!json.isEmpty() && json.charAt(0) == RECORD_SEPARATOR) {
				json = json.substring(1).trim();
			}
			if (!json.isEmpty()) {
				handler.accept(GeoJsonWriter.MAPPER.readValue(json, Feature.class));
			}
		}
	}
}

package com.welrania.via.utils;

import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributes.AttributesStreamReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Reads the maps of named values that {@link ObjectAttributesStreamWriter} writes. Use one reader
 * for all maps one writer wrote, in the same order.
 */
public class ObjectAttributesStreamReader {

	private final DataInputStream stream;
	private final AttributesStreamReader reader;

	public ObjectAttributesStreamReader(final DataInputStream stream) {
		this.stream = stream;
		// One AttributesStreamReader serves the whole stream, so names and strings indexed by
		// earlier maps resolve in later ones. Reading maps out of order or with a new reader
		// breaks this.
		this.reader = new AttributesStreamReader(stream);
	}

	/** Reads one map and puts its entries into the given one. */
	public void read(final Map<String, Object> attributes) throws IOException {
		// The writer writes the entry count first as an int. A count of zero reads nothing more.
		final int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			final String name = reader.readAttributeName();
			// The name is read before the value, matching the order the writer uses.
			attributes.put(name, reader.readAttributeValue());
		}
	}

	/** Reads one map and gives its entries to the object with the given id. */
	public void read(final ObjectAttributes attributes, final String objectId) throws IOException {
		final int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			final String name = reader.readAttributeName();
			attributes.putAttribute(objectId, name, reader.readAttributeValue());
		}
	}
}

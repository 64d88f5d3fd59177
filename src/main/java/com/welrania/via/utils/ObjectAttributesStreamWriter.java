package com.welrania.via.utils;

import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributes.AttributesStreamWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes maps of named values (the attributes of an object) to a binary stream: the number of
 * entries, then each name and value as {@link AttributesStreamWriter} writes them. Names and
 * string values repeated in later maps written by the same writer cost only an index.
 * {@link ObjectAttributesStreamReader} reads them back.
 */
public class ObjectAttributesStreamWriter {

	private final DataOutputStream stream;
	private final AttributesStreamWriter writer;

	public ObjectAttributesStreamWriter(final DataOutputStream stream) {
		this.stream = stream;
		// The AttributesStreamWriter keeps state across calls, so the maps must be read back with
		// one reader in the order they were written.
		this.writer = new AttributesStreamWriter(stream);
	}

	public void write(final Map<String, Object> attributes) throws IOException {
		// The size is written before the entries. The map must not change while it is written, or
		// the count and the entries disagree.
		stream.writeInt(attributes.size());
		for (final Map.Entry<String, Object> e : attributes.entrySet()) {
			writer.writeAttribute(e.getKey(), e.getValue());
		}
	}

	/** Writes the attributes of one object (none when it has no attributes). */
	public void write(final ObjectAttributes attributes, final String objectId) throws IOException {
		write(attributes.getAttributes(objectId));
	}
}

package com.welrania.mistam.attributes;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the attributes of one object into a binary stream: their count, then name, class name and
 * text of each value as written by {@link Converter}. {@link AttributesDataStreamReader} reads it.
 */
public class AttributesDataStreamWriter {

	private final DataOutputStream stream;
	private final Converter converter = new Converter();

	public AttributesDataStreamWriter(final DataOutputStream stream) {
		this.stream = stream;
	}

	public void write(final Attributes attributes) throws IOException {
		// The reader relies on this count to know how many name, class and value triples follow.
		this.stream.writeInt(attributes.size());
		AttributesUtils.forEachIO(attributes, (name, value) -> {
			this.stream.writeUTF(name);
			this.stream.writeUTF(this.converter.className(value));
			this.stream.writeUTF(this.converter.serialize(value));
		});
	}

}

package com.welrania.mistam.attributes;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what {@link AttributesDataStreamWriter} wrote for one object.
 */
public class AttributesDataStreamReader {

	private final DataInputStream stream;
	private final Converter converter = new Converter();

	public AttributesDataStreamReader(final DataInputStream stream) {
		this.stream = stream;
	}

	/**
	 * Puts the attributes read into the given ones. A value of a class the {@link Converter} does
	 * not know is left out.
	 */
	public void read(final Attributes attributes) throws IOException {
		// The count includes values that will be dropped, so it always equals the number of
		// entries that follow.
		int count = this.stream.readInt();
		for (int i = 0; i < count; i++) {
			String name = this.stream.readUTF();
			String className = this.stream.readUTF();
			String value = this.stream.readUTF();
			// All three strings of an entry are read before the value is judged. A dropped value
			// therefore leaves the stream at the start of the next entry.
			Object converted = this.converter.convert(className, value);
			if (converted != null) {
				attributes.putAttribute(name, converted);
			}
		}
	}

}

/*
 * Decodes what AttributesStreamWriter produces: an int version before the first name, then for
 * each attribute an indexed string name and a value tagged with one byte. A string index seen for
 * the first time is followed by its UTF text, and later uses carry only the index. Because of
 * this, one reader must consume every name and value in the order written, alternating
 * readAttributeName and readAttributeValue.
 */
package com.welrania.via.data.attributes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AttributesStreamReader
{
	private static final int VERSION_1 = 1;

	private static final int TYPE_NULL = 0;
	private static final int TYPE_STRING = 1;
	private static final int TYPE_INT = 2;
	private static final int TYPE_LONG = 3;
	private static final int TYPE_FLOAT = 4;
	private static final int TYPE_DOUBLE = 5;
	private static final int TYPE_BOOLEAN = 6;

	private boolean versionRead = false;
	private int version = -1;

	/**
	 * Grows with each new index and is never cleared, mirroring the writer's table.
	 */
	private Map<Integer, String> indixedString = new HashMap<>();

	private final DataInputStream stream;

	public AttributesStreamReader(DataInputStream stream)
	{
		this.stream = stream;
	}

	public String readAttributeName() throws IOException
	{
		// The version int sits only before the first name, so the first call must be
		// readAttributeName.
		readVersion();

		return readName();
	}

	public Object readAttributeValue() throws IOException
	{
		return readValue();
	}

	private void readVersion() throws IOException
	{
		if(!versionRead)
		{
			version = stream.readInt();
			// switch version?
			versionRead = true;
		}
	}

	private String readName() throws IOException
	{
		return readString();
	}

	private Object readValue() throws IOException
	{
		// Tags 0 to 6 match the writer; any other tag also returns null.
		int type = stream.readByte();
		if(type == TYPE_NULL)
		{
			return null;
		}
		else if(type == TYPE_STRING)
		{
			return readString();
		}
		else if(type == TYPE_INT)
		{
			return Integer.valueOf(stream.readInt());
		}
		else if(type == TYPE_LONG)
		{
			return Long.valueOf(stream.readLong());
		}
		else if(type == TYPE_FLOAT)
		{
			return Float.valueOf(stream.readFloat());
		}
		else if(type == TYPE_DOUBLE)
		{
			return Double.valueOf(stream.readDouble());
		}
		else if(type == TYPE_BOOLEAN)
		{
			return stream.readBoolean();
		}
		return null;
	}

	private String readString() throws IOException
	{
		int index = stream.readInt();
		// E.g. the first "speed" arrives as index 0 plus text, and later ones as 0 alone, which
		// this map resolves.
		String string = indixedString.get(index);
		if(string == null)
		{
			string = stream.readUTF();
			indixedString.put(index, string);
		}
		return string;
	}
}

/*
 * Encodes attribute name/value pairs for AttributesStreamReader. VERSION_1 is written once before
 * the first pair. Each name is written as an indexed string, and each value as a type byte plus
 * its payload. A value of any other type is written as its toString text under the string tag, so
 * it reads back as a String.
 */
package com.welrania.via.data.attributes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AttributesStreamWriter
{
	private static final int VERSION_1 = 1;

	private static final int TYPE_NULL = 0;
	private static final int TYPE_STRING = 1;
	private static final int TYPE_INT = 2;
	private static final int TYPE_LONG = 3;
	private static final int TYPE_FLOAT = 4;
	private static final int TYPE_DOUBLE = 5;
	private static final int TYPE_BOOLEAN = 6;

	/**
	 * Per instance: a second writer on the same stream would write the version again and restart
	 * indices at 0.
	 */
	private boolean versionWritten = false;
	private Map<String, Integer> stringIndices = new HashMap<>();

	private final DataOutputStream stream;

	public AttributesStreamWriter(DataOutputStream stream)
	{
		this.stream = stream;
	}

	public void writeAttribute(String name, Object value) throws IOException
	{
		writeVersion();
		writeName(name);
		writeValue(value);
	}

	private void writeVersion() throws IOException
	{
		if(!versionWritten)
		{
			stream.writeInt(VERSION_1);
			versionWritten = true;
		}
	}

	private void writeName(String name) throws IOException
	{
		writeString(name);
	}

	private void writeValue(Object value) throws IOException
	{
		// A null value matches no instanceof test, so it reaches the explicit null branch rather
		// than the toString fallback.
		if(value instanceof String)
		{
			stream.writeByte(TYPE_STRING);
			writeString((String) value);
		}
		else if(value instanceof Integer)
		{
			stream.writeByte(TYPE_INT);
			stream.writeInt(((Integer) value).intValue());
		}
		else if(value instanceof Long)
		{
			stream.writeByte(TYPE_LONG);
			stream.writeLong((Long) value);
		}
		else if(value instanceof Float)
		{
			stream.writeByte(TYPE_FLOAT);
			stream.writeFloat((Float) value);
		}
		else if(value instanceof Double)
		{
			stream.writeByte(TYPE_DOUBLE);
			stream.writeDouble((Double) value);
		}
		else if(value instanceof Boolean)
		{
			stream.writeByte(TYPE_BOOLEAN);
			stream.writeBoolean((Boolean) value);
		}
		else if(value == null)
		{
			stream.writeByte(TYPE_NULL);
		}
		else
		{
			stream.writeByte(TYPE_STRING);
			writeString(value.toString());
		}
	}

	private void writeString(String string) throws IOException
	{
		Integer index = stringIndices.get(string);
		if(index == null)
		{
			// Indices are given out from 0 in first-use order; e.g. "speed" gets 0 and "red" gets
			// 1, and a repeated "speed" writes only the int 0.
			index = Integer.valueOf(stringIndices.size());
			stringIndices.put(string, index);
			stream.writeInt(index.intValue());
			// writeUTF throws UTFDataFormatException for strings whose encoding exceeds 65535
			// bytes.
			stream.writeUTF(string);
		}
		else
		{
			stream.writeInt(index.intValue());
		}
	}
}

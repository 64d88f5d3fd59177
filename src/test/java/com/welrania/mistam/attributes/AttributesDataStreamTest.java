/*
 * Writes two attribute sets of mixed value types through AttributesDataStreamWriter into a byte
 * buffer, then reads them back with AttributesDataStreamReader. It checks that each value keeps
 * its Java type. It also checks that each read takes exactly the bytes its write produced: the
 * plain string written after both sets must still be the next thing on the stream.
 */
package com.welrania.mistam.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

public class AttributesDataStreamTest {

	@Test
	void attributesKeepTheirTypesThroughTheStream() throws IOException {
		Attributes first = new Attributes();
		first.putAttribute("name", "Main Street");
		// The boxed Integer 80 must come back as an Integer, because assertEquals(80, …) compares
		// against an Integer and would fail for a Long or Double holding the same number.
		first.putAttribute("capacity", 80);
		first.putAttribute("length", 12.5);
		first.putAttribute("accessible", Boolean.TRUE);
		first.putAttribute("position", new CoordImpl(1.0, -2.5));
		Attributes second = new Attributes();
		second.putAttribute("id", 7L);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		AttributesDataStreamWriter writer = new AttributesDataStreamWriter(out);
		writer.write(first);
		writer.write(second);
		// This marker is written straight onto the data stream. If either read took too many or
		// too few bytes, the final readUTF would not return it.
		out.writeUTF("after");

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		AttributesDataStreamReader reader = new AttributesDataStreamReader(in);
		Attributes readFirst = new Attributes();
		reader.read(readFirst);
		Attributes readSecond = new Attributes();
		reader.read(readSecond);

		assertEquals(5, readFirst.size());
		assertEquals("Main Street", readFirst.getAttribute("name"));
		assertEquals(80, readFirst.getAttribute("capacity"));
		assertEquals(12.5, readFirst.getAttribute("length"));
		assertEquals(Boolean.TRUE, readFirst.getAttribute("accessible"));
		// The cast fails if anything but a Coord comes back, so the type and one coordinate are
		// checked together.
		assertEquals(-2.5, ((Coord) readFirst.getAttribute("position")).getY());
		assertEquals(7L, readSecond.getAttribute("id"));
		assertEquals("after", in.readUTF());
	}

}

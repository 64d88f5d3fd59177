/*
 * Reads a network change events file and checks that each event keeps its start time, its links,
 * and one change per changed attribute with its type and value. Overwriting the same file with an
 * unknown change type must make the reader throw.
 */
package com.welrania.mistam.networkchangeevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.mistam.networkchangeevents.NetworkChangeEvent.ChangeType;
import com.welrania.utils.data.Id;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NetworkChangeEventsReaderTest {

	@TempDir
	Path dir;

	@Test
	void readsChangesPerEvent() throws IOException {
		Path file = this.dir.resolve("changeevents.xml");
		Files.writeString(file, "<?xml version=\"1.0\"?>\n<networkChangeEvents>\n"
				+ "<networkChangeEvent startTime=\"07:30:00\"><link refId=\"1\"/><link refId=\"2\"/>"
				+ "<flowCapacity type=\"absolute\" value=\"0.5\"/><freespeed type=\"scaleFactor\" value=\"0.8\"/></networkChangeEvent>\n"
				+ "<networkChangeEvent startTime=\"09:00:00\"><link refId=\"1\"/><lanes type=\"offset\" value=\"-1\"/></networkChangeEvent>\n"
				+ "</networkChangeEvents>\n");

		List<NetworkChangeEvent> events = new NetworkChangeEventsReader().readFile(file.toString()).events();

		assertEquals(2, events.size());
		NetworkChangeEvent first = events.get(0);
		// The start time "07:30:00" becomes 7 × 3600 + 30 × 60 = 27000 seconds.
		assertEquals(27000.0, first.getStartTime());
		assertEquals(List.of(Id.create("1"), Id.create("2")), first.getLinkIds());
		// The type names map as "absolute" to ABSOLUTE, "scaleFactor" to FACTOR and "offset" to
		// OFFSET.
		assertEquals(ChangeType.ABSOLUTE, first.getFlowCapacityChange().type);
		assertEquals(0.5, first.getFlowCapacityChange().value);
		assertEquals(ChangeType.FACTOR, first.getFreespeedChange().type);
		// The first event has no lanes element, so its lanes change is null, not a change with a
		// neutral value.
		assertNull(first.getLanesChange());
		assertEquals(ChangeType.OFFSET, events.get(1).getLanesChange().type);
		// The text "-1" becomes the double -1.0.
		assertEquals(-1.0, events.get(1).getLanesChange().value);

		// "double" is not one of the accepted type names, so reading this file must fail with
		// IllegalArgumentException.
		Files.writeString(file, "<networkChangeEvents><networkChangeEvent startTime=\"0\"><link refId=\"1\"/>"
				+ "<lanes type=\"double\" value=\"2\"/></networkChangeEvent></networkChangeEvents>");
		assertThrows(IllegalArgumentException.class, () -> new NetworkChangeEventsReader().readFile(file.toString()));
	}

}

/*
 * Writes the same two events, a link entry of p1 onto link 23 at 21700 and a work activity start
 * at 21800, once as ndjson and once as a tab-separated text file. Each file is opened beside a
 * test network in a fresh model, and a link-enter handler and an activity-start handler are added
 * before loading. Both files have to deliver the same two lines, in this order.
 */
package com.welrania.via.data.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.mistam.events.ActivityStartEventHandler;
import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.EventsDataset;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Events files in the other forms the events creator accepts, opened beside a network as the
 * program opens them: a layer's handlers receive their events as from an XML file.
 */
class EventsFileFormatsTest {

	@Test
	void ndjsonAndTxtEventsReachTheHandlers(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("events.ndjson"), """
				{"time":21700.0,"type":"entered link","link":"23","vehicle":"p1"}
				{"time":21800.0,"type":"actstart","person":"p1","link":"23","actType":"work"}
				""");
		// The text form gives each event as a row under a header; the activity type is expected
		// from the word after actstart in the description.
		Files.writeString(dir.resolve("events.txt"), """
				T_GBL\tVEH_ID\tLEG_NR\tLINK_ID\tFROM_NODE_ID\tTO_NODE_ID\tFLAG\tDESCRIPTION
				21700\tp1\t0\t23\t2\t3\t5\tentered link
				21800\tp1\t0\t23\t2\t3\t1\tactstart work
				""");
		for (String file : List.of("events.ndjson", "events.txt")) {
			// A fresh setup for each file keeps the data sets and handlers of the two runs apart.
			ViaTestSetup s = new ViaTestSetup();
			TestNetwork.load(s.model, dir);
			EventsDataset events = (EventsDataset) ViaTestSteps.open(s.model, dir.resolve(file));
			List<String> received = new ArrayList<>();
			events.addEventHandler((LinkEnterEventHandler) e -> received.add(e.getTime() + " " + e.getVehicleId() + " enters " + e.getLinkId()));
			events.addEventHandler((ActivityStartEventHandler) e -> received.add(e.getTime() + " " + e.getPersonId() + " " + e.getActType()));
			events.load();
			ViaBackgroundWorker.waitUntilFinished();
			// The file name is the failure message, so a failure shows which format broke.
			assertEquals(List.of("21700.0 p1 enters 23", "21800.0 p1 work"), received, file);
		}
	}
}

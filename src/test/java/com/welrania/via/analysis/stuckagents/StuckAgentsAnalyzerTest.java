/*
 * Checks the stuck-agents analysis in two ways. The first test streams an XML events file through
 * an events distributor into the analyzer and compares every counter of its result. The other
 * tests work through the tool's window in a test model: they open the window by clicking the
 * tool's first menu entry on the event thread, press Start Analysis, and poll with await until the
 * expected text, result panel or table row shows. The first window test presses Start before any
 * events data set is loaded and again after one is; the second loads ndjson events first. Each
 * window test disposes the window and the view's painter in finally.
 */
package com.welrania.via.analysis.stuckagents;

import static com.welrania.via.TestDialogs.find;
import static com.welrania.via.ViaTestSteps.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.mistam.events.EventsDistributor;
import com.welrania.mistam.events.EventsDistributorImpl;
import com.welrania.mistam.events.MatsimEventsReader;
import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StuckAgentsAnalyzerTest {

	/**
	 * The events hold a finished car leg of p2 (departs at 100, arrives at 200), a car leg of p1
	 * whose vehicle v1 enters l2 at 3700 and which ends in stuckAndAbort at 7300, and a pt leg of
	 * p3 that waits at stop s1 and never arrives. A transit vehicle v9 leaves s1 for s2 at 8000.
	 * Every expected count in the first test follows from these lines.
	 */
	private static final String EVENTS = """
			<?xml version="1.0" encoding="utf-8"?>
			<events version="1.0">
			<event time="100.0" type="departure" person="p2" link="l1" legMode="car"/>
			<event time="200.0" type="arrival" person="p2" link="l1" legMode="car"/>
			<event time="3600.0" type="departure" person="p1" link="l1" legMode="car"/>
			<event time="3600.0" type="PersonEntersVehicle" person="p1" vehicle="v1"/>
			<event time="3600.0" type="vehicle enters traffic" person="p1" link="l1" vehicle="v1" networkMode="car"/>
			<event time="3700.0" type="left link" link="l1" vehicle="v1"/>
			<event time="3700.0" type="entered link" link="l2" vehicle="v1"/>
			<event time="5000.0" type="departure" person="p3" link="l3" legMode="pt"/>
			<event time="5000.0" type="waitingForPt" agent="p3" atStop="s1" destinationStop="s2"/>
			<event time="7300.0" type="stuckAndAbort" person="p1" link="l2" legMode="car"/>
			<event time="7900.0" type="TransitDriverStarts" driverId="d9" vehicleId="v9" transitLineId="L" transitRouteId="R" departureId="D"/>
			<event time="8000.0" type="VehicleDepartsAtFacility" vehicle="v9" facility="s1"/>
			<event time="8500.0" type="VehicleArrivesAtFacility" vehicle="v9" facility="s2"/>
			</events>
			""";

	@Test
	void stuckAndNeverArrivingPersonsAreFound(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("events.xml");
		Files.writeString(file, EVENTS);

		// as the analysis window runs it over the chosen events file
		StuckAgentsAnalyzer analysis = new StuckAgentsAnalyzer();
		// A fresh distributor with the analyzer as its only handler; the result is read as soon as
		// the streaming call returns, with no waiting.
		EventsDistributor events = new EventsDistributorImpl();
		events.addEventHandler(analysis);
		new MatsimEventsReader().streamEventsFromFile(file.toString(), events, null);
		StuckAgentsAnalyzer.Result result = analysis.getResult();

		// p1 has a stuck event, p3 departed and never arrived; p2 arrived
		assertEquals(3, result.personCount);
		// Three persons appear (p1, p2, p3) and one vehicle is counted, though v9 also shows up in
		// the transit events.
		assertEquals(1, result.vehicleCount);
		assertEquals(2, result.stuckPersonCount);
		// Modes come from the legMode of each stuck person's departure: car for p1, pt for p3. The
		// hour keys below are last-seen seconds divided by 3600 and truncated, so 3700 and 5000
		// both give hour 1.
		assertEquals(Map.of("car", 1, "pt", 1), result.modeCounts);
		// by the hour each was last seen: p1 at 3700, p3 at 5000
		assertEquals(Map.of(1, 2), result.timeCounts);
		// p1 on the link its vehicle entered last; p3 waits at a stop, not on a link
		assertEquals(Map.of(Id.create("l2"), Map.of("car", 1, "_sum", 1)), result.linkCounts);
		// p3 is counted at the stop of its waitingForPt event, s1, and under l3, the link of its
		// pt departure.
		assertEquals(Map.of(Id.create("s1"), 1), result.ptStopCounts);
		assertEquals(1, result.stuckAtTransitstopCount);
		assertEquals(Map.of(Id.create("l3"), 1), result.ptstopLinkCounts);
		// v9 left s1 for s2 at 8000, after p3 was last seen
		assertEquals(1, result.stuckPtPaxWithLaterConnectionCount);
		// The key 1 is the hour of 5000, p3's last-seen time, not of 8000, v9's departure.
		assertEquals(Map.of(1, 1), result.ptStopTimeCountsWithLaterConnection);
	}

	/** Tools > Stuck Agents Analysis…: started before an events file is loaded, and again after. */
	@Test
	void analysisCanStartOnceEventsAreLoaded(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Takes the first registered instance; if none is registered, next() throws
		// NoSuchElementException.
		StuckAgentsAnalysisTool tool = s.model.registry().findAll(StuckAgentsAnalysisTool.class).iterator().next();
		SwingUtilities.invokeAndWait(tool.getMenuEntries()[0]::doClick);
		StuckAgentsAnalysisWindow window = TestDialogs.showing(StuckAgentsAnalysisWindow.class);
		try {
			// The output area is the first JTextArea in the window, since its predicate accepts
			// any.
			AbstractButton start = find(window.getContentPane(), AbstractButton.class, b -> "Start Analysis".equals(b.getText()));
			JTextArea output = find(window.getContentPane(), JTextArea.class, t -> true);
			SwingUtilities.invokeAndWait(start::doClick);
			// With no events data set in the model, Start only writes this prompt.
			await(() -> "Please select an Events file".equals(output.getText()));

			// Writes the events file, loads it into the model and waits for the background loading
			// to end, so the second click finds the data set.
			DataLoading.load(s.model, dir.resolve("events.xml"), EVENTS, EventsDataset.class);
			SwingUtilities.invokeAndWait(start::doClick);
			// The analysis has run once a ResultPanel is showing in the window.
			await(() -> find(window.getContentPane(), ResultPanel.class, p -> p.isShowing()) != null);
		} finally {
			window.dispose();
			s.view.getPainter().dispose();
		}
	}

	/** Events in ndjson, which the events data set accepts, are analysed from the tool's window as XML events are. */
	@Test
	void ndjsonEventsAreAnalysedFromTheWindow(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// p1 departs by car at 100 and is stuck at 3600, so car is the only mode in the result.
		DataLoading.load(s.model, dir.resolve("events.ndjson"), """
				{"time":100.0,"type":"departure","person":"p1","link":"l1","legMode":"car"}
				{"time":3600.0,"type":"stuckAndAbort","person":"p1","link":"l1","legMode":"car"}
				""", EventsDataset.class);
		StuckAgentsAnalysisTool tool = s.model.registry().find(StuckAgentsAnalysisTool.class);
		SwingUtilities.invokeAndWait(tool.getMenuEntries()[0]::doClick);
		StuckAgentsAnalysisWindow window = TestDialogs.showing(StuckAgentsAnalysisWindow.class);
		try {
			TestDialogs.click(window, "Start Analysis");
			// Polls until some table has "car" in its first row and first column.
			await(() -> find(window, JTable.class, t -> t.getRowCount() > 0 && "car".equals(t.getValueAt(0, 0))) != null);
		} finally {
			window.dispose();
			s.view.getPainter().dispose();
		}
	}
}

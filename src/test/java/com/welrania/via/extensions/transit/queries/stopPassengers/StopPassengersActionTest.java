package com.welrania.via.extensions.transit.queries.stopPassengers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.via.TestDialogs;
import com.welrania.via.extensions.transit.TransitTestScenario;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Passengers At Stop" from the query menu of a stop, aggregated in 15-minute bins, with the
 * events shifted to the night so that the tram leaves T at 24:00:00.
 */
class StopPassengersActionTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void aggregatedTableHasTheBinOfTheLastDeparture(@TempDir Path dir) throws Exception {
		// the tram leaves T at 26110 in the scenario
		Matcher m = Pattern.compile("time=\"(\\d+)\"").matcher(TransitTestScenario.EVENTS);
		// Each event time t becomes t + 86400 - 26110. For example, 26110 becomes 86400 (24:00:00)
		// and 25805 becomes 86095, with all gaps kept.
		StringBuilder events = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(events, "time=\"" + (Integer.parseInt(m.group(1)) + 86400 - 26110) + "\"");
		}
		// The text after the last time attribute is copied unchanged.
		m.appendTail(events);
		TransitTestScenario s = TransitTestScenario.load(dir, events.toString());
		s.doAction(s.stopObject("T"), StopPassengersAction.class);

		Frame window = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible() && "Passengers At Stop".equals(frame.getTitle())) {
				window = frame;
			}
		}
		assertNotNull(window, "passengers at stop window");
		JCheckBox aggregate = TestDialogs.find(window, JCheckBox.class, c -> "Aggregate".equals(c.getText()));
		// The click runs on the event thread, and invokeAndWait returns only after the table has
		// been switched to bins.
		SwingUtilities.invokeAndWait(aggregate::doClick);

		JTable table = TestDialogs.find(window, JTable.class, t -> true);
		// p1 boards the tram in the bin starting at 24:00:00
		int last = table.getRowCount() - 1;
		// The last bin is labelled 24:00:00, not wrapped to 00:00:00.
		assertEquals("24:00:00", table.getValueAt(last, 0));
		assertEquals(1, table.getValueAt(last, 2));
	}
}

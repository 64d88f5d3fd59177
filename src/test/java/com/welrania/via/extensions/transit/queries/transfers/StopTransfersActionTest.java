package com.welrania.via.extensions.transit.queries.transfers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.extensions.transit.TransitTestScenario;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Transfers at Stop…" from the query menu of a stop, at a stop where a trip ends and the next
 * trip of the same person starts: p1 comes to T by line 1, works there and leaves by line 2.
 */
class StopTransfersActionTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void tripsEndingAndStartingAtTheStopGoToStartEnd(@TempDir Path dir) throws Exception {
		// Dropping p2's lines leaves only p1. Turning the interaction at T into work ends p1's
		// first trip there and starts a second trip.
		String events = Stream.of(TransitTestScenario.EVENTS.split("\n"))
				.filter(line -> !line.contains("\"p2\""))
				.map(line -> line.replace("pt interaction", "work"))
				.collect(Collectors.joining("\n"));
		TransitTestScenario s = TransitTestScenario.load(dir, events);
		s.doAction(s.stopObject("T"), StopTransfersAction.class);

		JTable table = null;
		for (Frame frame : Frame.getFrames()) {
			// The last visible frame titled "Transfers" provides the table.
			if (frame.isVisible() && "Transfers".equals(frame.getTitle())) {
				table = TestDialogs.find(frame, JTable.class, t -> true);
			}
		}
		assertNotNull(table, "transfers window with its table");
		// the first row names the groups transferred to, the first column those transferred from
		assertEquals(1.0, count(table, "1", "Start / End"));
		assertEquals(1.0, count(table, "Start / End", "2"));
		assertEquals(0.0, count(table, "1", "2"));
	}

	/**
	 * p1 boards tram1 at T at 07:15 (26100 s), after leaving bus1 there at 25805 s, and reaches D
	 * at 26705 s: in the window 26000 to 26600 s the change at T is counted by its boarding.
	 */
	@Test
	void boardingInTheWindowCountsAlthoughTheLegArrivesAfterIt(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		// Both group functions return the line id, so the groups are "1" and "2". Only T is
		// queried, in the window 26000 to 26600 s.
		StopTransfersData data = new StopTransfersData(s.layer.getScenario().transit(), Set.of(Id.create("T")),
				26000, 26600, 1, (line, route) -> line.toString(), (line, route) -> line.toString());

		List<String> groups = Arrays.asList(data.getGroups());
		// The order of getGroups is not fixed, so the groups are compared sorted.
		assertEquals(List.of("1", "2"), groups.stream().sorted().toList());
		// Counts are indexed [from group][to group] by position in getGroups.
		assertEquals(1.0, data.getCounts()[groups.indexOf("1")][groups.indexOf("2")]);
	}

	/** The agent group of the same window holds p1, whose boarding at T lies in it. */
	@Test
	void agentGroupTakesPassengersBoardingInTheWindow(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		// This uses the same stop T and the same 26000 to 26600 s window as the data test above.
		StopTransfers transfers = new StopTransfers(s.layer.getScenario().transit(), s.layer, List.of(s.stop("T")));

		Set<Id> ids = new TransferringPassengersIdSetAction(s.model, s.layer.getScenario())
				.calcIdSet(transfers, 26000, 26600, null, true, true, true);
		assertEquals(Set.of(Id.create("p1")), ids);
	}

	/** In the agent group dialog the line choice stands beside "Only Passengers of line", not over it. */
	@Test
	void agentGroupDialogPlacesTheLineChoiceBesideItsButton(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		StopTransfers transfers = new StopTransfers(s.layer.getScenario().transit(), s.layer, List.of(s.stop("T")));

		TransferringPassengersIdSetDialog dialog = new TransferringPassengersIdSetDialog(s.model,
				new TransferringPassengersIdSetAction(s.model, s.layer.getScenario()));
		dialog.setup(transfers);
		JRadioButton oneLine = TestDialogs.find(dialog, JRadioButton.class, b -> "Only Passengers of line".equals(b.getText()));
		JComboBox<?> lines = TestDialogs.find(dialog, JComboBox.class, c -> true);
		// The combo box must start at or after the right edge of the radio button.
		assertTrue(lines.getX() >= oneLine.getX() + oneLine.getWidth(),
				"line choice at x " + lines.getX() + ", radio button ends at " + (oneLine.getX() + oneLine.getWidth()));
	}

	/**
	 * Row 0 holds the "to" headers and column 0 the "from" headers, so the search starts at 1. The
	 * cell comes back as an Object, so assertEquals(1.0, ...) needs a Double equal to 1.0. A
	 * missing cell fails the test instead of reading as 0.
	 */
	private static Object count(JTable table, String from, String to) {
		for (int row = 1; row < table.getRowCount(); row++) {
			for (int column = 1; column < table.getColumnCount(); column++) {
				if (from.equals(table.getValueAt(row, 0)) && to.equals(table.getValueAt(0, column))) {
					return table.getValueAt(row, column);
				}
			}
		}
		throw new AssertionError("no cell " + from + " -> " + to);
	}
}

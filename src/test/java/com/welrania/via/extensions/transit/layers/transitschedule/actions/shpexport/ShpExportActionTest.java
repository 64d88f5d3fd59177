package com.welrania.via.extensions.transit.layers.transitschedule.actions.shpexport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.extensions.transit.TransitTestScenario;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The schedule layer's 'Export Stops and Routes…' action, as a user runs it from the layer's menu,
 * exporting the transit routes as GeoJSON lines on the network links.
 */
class ShpExportActionTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void exportedRoutesFollowTheirLinksAndCarryTheLoadOfEachSegment(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		Action export = Arrays.stream(s.layer.getLayerActions())
				.filter(a -> "Export Stops and Routes\u2026".equals(a.getValue(Action.NAME))).findFirst().orElseThrow();

		// split at the stops: route 1e runs lA, lB, lT with stops A on lA, B on lB, T on lT;
		// p1 rides from A, p2 joins at B, both leave at T
		List<String> segments = export(export, dir.resolve("segments.geojsonl"), false);
		String ab = feature(segments, "\"FROM\":\"A\"");
		String bt = feature(segments, "\"FROM\":\"B\"");
		// The digit must be followed by a comma or a closing brace, so a count of 1 does not also
		// match 12. A-B runs from x 0 to 3000 carrying p1 alone; B-T runs from 3000 to 6000
		// carrying p1 and p2.
		assertTrue(ab.matches(".*\"PAX_07\":1[,}].*") && ab.contains("[[0.0,0.0],[3000.0,0.0]]"), ab);
		assertTrue(bt.matches(".*\"PAX_07\":2[,}].*") && bt.contains("[[3000.0,0.0],[6000.0,0.0]]"), bt);

		// whole routes: from the start of lA over every node to the end of lT
		List<String> routes = export(export, dir.resolve("routes.geojsonl"), true);
		String r1e = feature(routes, "\"ROUTE\":\"1e\"");
		// lA starts at x = -3000. The line passes the nodes at 0 and 3000 and ends at 6000.
		assertTrue(r1e.contains("[[-3000.0,0.0],[0.0,0.0],[3000.0,0.0],[6000.0,0.0]]"), r1e);
	}

	@Test
	void stopsExportedForEachRouteCountThePassengersEnteringAndLeavingAtThatStop(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		Action export = Arrays.stream(s.layer.getLayerActions())
				.filter(a -> "Export Stops and Routes\u2026".equals(a.getValue(Action.NAME))).findFirst().orElseThrow();

		// the dialog's defaults: stop facilities, for each route, with passenger counts; on
		// route 1e p1 enters at A, p2 at B, both leave at T
		Path file = dir.resolve("stops.geojsonl");
		SwingUtilities.invokeLater(() -> export.actionPerformed(null));
		ExportDialog dialog = TestDialogs.showing(ExportDialog.class);
		exportAsGeoJsonLines(dialog, file);
		// Polls until all six lines are written. Only route 1e's lines are checked.
		ViaTestSteps.await(() -> read(file).size() == 6);
		List<String> stops = read(file).stream().filter(l -> l.contains("\"ROUTE\":\"1e\"")).toList();
		String a = feature(stops, "\"ID\":\"A\"");
		String t = feature(stops, "\"ID\":\"T\"");
		// At A only p1 enters and nobody leaves. At T nobody enters and both leave.
		assertTrue(a.matches(".*\"ENTER_07\":1[,}].*") && a.matches(".*\"EXIT_07\":0[,}].*"), a);
		assertTrue(t.matches(".*\"ENTER_07\":0[,}].*") && t.matches(".*\"EXIT_07\":2[,}].*"), t);
	}

	private static List<String> export(Action export, Path file, boolean wholeRoutes) throws Exception {
		SwingUtilities.invokeLater(() -> export.actionPerformed(null));
		ExportDialog dialog = TestDialogs.showing(ExportDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			TestDialogs.find(dialog, JRadioButton.class, b -> "Export Transit Routes".equals(b.getText())).doClick();
			if (wholeRoutes) {
				// doClick toggles the box. This relies on "Split Routes at Stops" being on by
				// default, so one click turns splitting off.
				TestDialogs.find(dialog, JCheckBox.class, b -> "Split Routes at Stops".equals(b.getText())).doClick();
			}
		});
		exportAsGeoJsonLines(dialog, file);
		// Two routes give 2 × 2 = 4 lines when split at stops, or 2 × 1 = 2 lines as whole routes.
		ViaTestSteps.await(() -> read(file).size() == 2 * (wholeRoutes ? 1 : 2));
		return read(file);
	}

	/** Clicks "Export…" in the dialog and picks the file, as GeoJSON Lines, in the file chooser. */
	private static void exportAsGeoJsonLines(ExportDialog dialog, Path file) throws Exception {
		TestDialogs.click(dialog, "Export\u2026");
		JFileChooser[] chooser = new JFileChooser[1];
		// Polls until a dialog holding a file chooser is showing. The array passes the chooser out
		// of the lambda.
		ViaTestSteps.await(() -> (chooser[0] = fileChooser()) != null);
		SwingUtilities.invokeLater(() -> {
			for (FileFilter f : chooser[0].getChoosableFileFilters()) {
				if (f.getDescription().startsWith("GeoJSON Lines")) {
					// The filter is set before the file. Setting a filter can clear a selected
					// file that the filter does not accept.
					chooser[0].setFileFilter(f);
				}
			}
			chooser[0].setSelectedFile(file.toFile());
			chooser[0].approveSelection();
		});
	}

	private static String feature(List<String> lines, String property) {
		// Failing with all lines as the message shows what the export actually wrote.
		return lines.stream().filter(l -> l.contains(property)).findFirst().orElseThrow(() -> new AssertionError(lines));
	}

	/** the file chooser showing in a dialog, or null */
	private static JFileChooser fileChooser() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JFileChooser c = TestDialogs.find((JDialog) w, JFileChooser.class, x -> true);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	private static List<String> read(Path file) {
		try {
			// A missing file or a failed read yields an empty list, so the awaits keep polling
			// while the export is still writing.
			return Files.exists(file) ? Files.readAllLines(file) : List.of();
		} catch (IOException e) {
			return List.of();
		}
	}
}

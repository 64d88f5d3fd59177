/*
 * Runs the "Export Facilities…" action of a facilities layer twice and checks that the second
 * run's file chooser opens in the folder the first export wrote to. Each run is queued on the
 * Swing event thread. The test thread then polls the open windows for a showing dialog with a
 * JFileChooser and drives it on the event thread. Between the two runs it waits until the exported
 * file is non-empty, so the first export has finished before the second starts.
 */
package com.welrania.via.layers.facilities.actions.facilityExport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.layers.AbstractLayer;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Export Facilities…" of the facilities layer.
 */
class FacilitiesExportActionTest {

	/** The second export's file chooser opens in the folder the first export was saved to. */
	@Test
	void nextExportStartsInTheFolderOfTheLastOne(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		FacilitiesDataset facilities = DataLoading.load(s.model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities><facility id="f1" x="200" y="100"><activity type="shop"/></facility></facilities>
				""", FacilitiesDataset.class);
		AbstractLayer layer = DataLoading.layerFactory(s.model, "facilities").createLayer(Map.of("Facilities", facilities));
		s.model.addLayer(layer);
		ViaBackgroundWorker.waitUntilFinished();
		// Keeps the last action with that exact name; export stays null if none matches.
		Action export = null;
		for (Action a : layer.getLayerActions()) {
			export = "Export Facilities\u2026".equals(a.getValue(Action.NAME)) ? a : export;
		}
		File folder = Files.createDirectories(dir.resolve("exports")).toFile();

		Action exportAction = export;
		// Queued with invokeLater, not run with invokeAndWait, so the test thread is free to look
		// for the chooser that the action shows.
		SwingUtilities.invokeLater(() -> exportAction.actionPerformed(null));
		JFileChooser first = showingChooser();
		SwingUtilities.invokeAndWait(() -> {
			first.setSelectedFile(new File(folder, "out.xml"));
			first.approveSelection();
		});
		// Waits until the export has written something before starting the next one.
		ViaTestSteps.await(() -> new File(folder, "out.xml").length() > 0);

		SwingUtilities.invokeLater(() -> exportAction.actionPerformed(null));
		JFileChooser second = showingChooser();
		// The directory is read before cancelling, while the chooser shows the folder it opened
		// in.
		File shown = second.getCurrentDirectory();
		SwingUtilities.invokeAndWait(second::cancelSelection);
		// Canonical files compare equal even when the two paths are written differently for the
		// same folder.
		assertEquals(folder.getCanonicalFile(), shown.getCanonicalFile());
	}

	/** the file chooser of the showing dialog that holds one */
	private static JFileChooser showingChooser() throws InterruptedException {
		// Up to 1000 rounds with 10 ms sleeps, so about 10 s in all before the test fails.
		for (int i = 0; i < 1000; i++) {
			for (Window w : Window.getWindows()) {
				// Only dialogs that are showing are searched; the predicate accepts the first
				// JFileChooser found in one.
				JFileChooser chooser = w instanceof JDialog && w.isShowing() ? TestDialogs.find((JDialog) w, JFileChooser.class, c -> true) : null;
				if (chooser != null) {
					return chooser;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no file chooser is showing");
	}
}

/*
 * Opens the main window, triggers File > Add Data… and answers the file chooser with one network
 * file and one file no creator reads, then checks that the model ends up with only the network as
 * a data source. The click runs later on the event thread while the test thread finds the showing
 * chooser and approves the selection on that thread.
 */
package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.data.NetworkDataset;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddDataTest {

	/** File > Add Data…: the chosen files that a creator accepts become data sources, the others are passed over. */
	@Test
	void chosenFilesAreAddedAndUnknownOnesSkipped(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("notes.dat"), "not a data file");
		Files.writeString(dir.resolve("network.xml"), TestNetwork.XML);
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			JMenu file = window.getJMenuBar().getMenu(0);
			JMenuItem addData = null;
			for (int i = 0; i < file.getItemCount(); i++) {
				// Separators give null items; the item is matched by its text, ellipsis character
				// included.
				if (file.getItem(i) != null && "Add Data\u2026".equals(file.getItem(i).getText())) {
					addData = file.getItem(i);
				}
			}
			// The click is queued rather than waited for, since the test thread must find and
			// answer the chooser it opens.
			SwingUtilities.invokeLater(addData::doClick);
			JFileChooser chooser = showingChooser();
			SwingUtilities.invokeAndWait(() -> {
				chooser.setCurrentDirectory(dir.toFile());
				chooser.setSelectedFiles(new File[] { dir.resolve("notes.dat").toFile(), dir.resolve("network.xml").toFile() });
				chooser.approveSelection();
			});

			ViaTestSteps.await(() -> !s.model.getDataSources().isEmpty()
					&& s.model.getDataSources().get(0) instanceof NetworkDataset);
			// Waits for loading in the background to end, so the link count is read from the fully
			// read network.
			ViaBackgroundWorker.waitUntilFinished();
			NetworkDataset network = (NetworkDataset) s.model.getDataSources().get(0);
			assertEquals(List.of(network), s.model.getDataSources());
			assertEquals(2, network.getNetwork().getLinksCount());
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** the file chooser of the showing dialog that holds one */
	private static JFileChooser showingChooser() throws InterruptedException {
		// Polls every window up to 1000 times, 10 ms apart, so roughly ten seconds before failing.
		for (int i = 0; i < 1000; i++) {
			for (Window w : Window.getWindows()) {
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

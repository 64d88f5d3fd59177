/*
 * Each test drives the network layer's export action end to end: it loads a network into a fresh
 * test setup, finds the layer action named "Export Network…" and runs it on the event thread, then
 * picks options in the export dialog, waits for a file chooser, approves a file in the temporary
 * directory and polls that file until its closing text appears. Both tests dispose the view's
 * painter in finally, so this happens even when an assertion fails. fileChooser and read return
 * null or an empty string while the UI or the file is not ready, so the await loops just keep
 * polling.
 */
package com.welrania.via.layers.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.layers.network.actions.netExporter.NetworkExportDialog;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network layer's 'Export Network…' action, as a user runs it from the layer's menu.
 */
class NetworkExportTest {

	@Test
	void exportNetworkWritesTheFileChosenInItsDialog(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		try {
			NetworkLayerImpl layer = (NetworkLayerImpl) TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
			Action export = Arrays.stream(layer.getLayerActions())
					.filter(a -> "Export Network\u2026".equals(a.getValue(Action.NAME))).findFirst().orElseThrow();
			// Queued on the event thread rather than run here, so the test thread stays free to
			// find and drive the dialog while the action runs.
			SwingUtilities.invokeLater(() -> export.actionPerformed(null));

			NetworkExportDialog dialog = TestDialogs.showing(NetworkExportDialog.class);
			TestDialogs.click(dialog, "Export as MATSim XML");
			TestDialogs.click(dialog, "Export\u2026");
			// A one-element array, because the lambda can only capture effectively final locals
			// but must store the chooser it finds.
			JFileChooser[] chooser = new JFileChooser[1];
			ViaTestSteps.await(() -> (chooser[0] = fileChooser()) != null);
			Path file = dir.resolve("exported.xml");
			// Selecting and approving happen on the event thread, where Swing components expect to
			// be changed.
			SwingUtilities.invokeLater(() -> {
				chooser[0].setSelectedFile(file.toFile());
				chooser[0].approveSelection();
			});

			// Waits for the closing tag rather than for the file to exist, so a partly written
			// file is not read.
			ViaTestSteps.await(() -> read(file).contains("</network>"));
			String written = read(file);
			// The quotes make each id match a whole attribute value: "3" with quotes is not found
			// inside "23". The file's text is the failure message.
			assertTrue(written.contains("\"12\"") && written.contains("\"23\"") && written.contains("\"3\""), written);
		} finally {
			s.view.getPainter().dispose();
		}
	}

	@Test
	void geoJsonExportWithCustomAttributesWritesTheNodesNumericAttributes(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		try {
			Path network = dir.resolve("network.xml");
			// The network is written inline so that each node carries a Double attribute "height"
			// whose values the GeoJSON must repeat.
			Files.writeString(network, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE network SYSTEM \"http://www.matsim.org/files/dtd/network_v2.dtd\">\n<network>\n<nodes>\n"
					+ "<node id=\"1\" x=\"0\" y=\"0\"><attributes><attribute name=\"height\" class=\"java.lang.Double\">12.5</attribute></attributes></node>\n"
					+ "<node id=\"2\" x=\"1000\" y=\"0\"><attributes><attribute name=\"height\" class=\"java.lang.Double\">7.0</attribute></attributes></node>\n"
					+ "</nodes>\n<links capperiod=\"01:00:00\">\n"
					+ "<link id=\"12\" from=\"1\" to=\"2\" length=\"1000\" freespeed=\"10\" capacity=\"1000\" permlanes=\"1\" modes=\"car\"/>\n"
					+ "</links>\n</network>\n");
			NetworkLayerImpl layer = (NetworkLayerImpl) TestNetwork.addLayer(s.model, (NetworkDataset) ViaTestSteps.open(s.model, network));
			Action export = Arrays.stream(layer.getLayerActions())
					.filter(a -> "Export Network\u2026".equals(a.getValue(Action.NAME))).findFirst().orElseThrow();
			SwingUtilities.invokeLater(() -> export.actionPerformed(null));

			// GeoJSON with nodes and the custom attributes, as one FeatureCollection
			NetworkExportDialog dialog = TestDialogs.showing(NetworkExportDialog.class);
			// invokeAndWait, so that all four choices are made before Export is clicked.
			SwingUtilities.invokeAndWait(() -> {
				TestDialogs.find(dialog, JRadioButton.class, b -> "Export as GeoJSON".equals(b.getText())).doClick();
				TestDialogs.find(dialog, JCheckBox.class, b -> "Export Nodes".equals(b.getText())).doClick();
				TestDialogs.find(dialog, JCheckBox.class, b -> "Export custom attributes".equals(b.getText())).doClick();
				TestDialogs.find(dialog, JRadioButton.class, b -> b.getText().startsWith("Export as FeatureCollection")).doClick();
			});
			TestDialogs.click(dialog, "Export\u2026");
			JFileChooser[] chooser = new JFileChooser[1];
			ViaTestSteps.await(() -> (chooser[0] = fileChooser()) != null);
			Path file = dir.resolve("exported.geojson");
			SwingUtilities.invokeLater(() -> {
				chooser[0].setSelectedFile(file.toFile());
				chooser[0].approveSelection();
			});

			// The file is taken as complete once it ends in "]}", the close of the features array
			// and of the collection object.
			ViaTestSteps.await(() -> read(file).endsWith("]}"));
			String written = read(file);
			// The values have no quotes around them, so they must be written as JSON numbers, 12.5
			// and 7.0.
			assertTrue(written.contains("\"height\":12.5") && written.contains("\"height\":7.0"), written);
		} finally {
			s.view.getPainter().dispose();
		}
	}

	/** the file chooser showing in a dialog, or null */
	private static JFileChooser fileChooser() {
		// Window.getWindows also returns hidden windows, so only dialogs that are showing are
		// searched.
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

	private static String read(Path file) {
		try {
			// A missing file and a failed read both give "", so await conditions stay false
			// instead of throwing.
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException e) {
			return "";
		}
	}
}

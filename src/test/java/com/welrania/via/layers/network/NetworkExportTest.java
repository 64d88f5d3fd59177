package com.welrania.via.layers.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.layers.network.actions.netExporter.NetworkExportDialog;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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
			SwingUtilities.invokeLater(() -> export.actionPerformed(null));

			NetworkExportDialog dialog = TestDialogs.showing(NetworkExportDialog.class);
			TestDialogs.click(dialog, "Export as MATSim XML");
			TestDialogs.click(dialog, "Export\u2026");
			JFileChooser[] chooser = new JFileChooser[1];
			ViaTestSteps.await(() -> (chooser[0] = fileChooser()) != null);
			Path file = dir.resolve("exported.xml");
			SwingUtilities.invokeLater(() -> {
				chooser[0].setSelectedFile(file.toFile());
				chooser[0].approveSelection();
			});

			ViaTestSteps.await(() -> read(file).contains("</network>"));
			String written = read(file);
			assertTrue(written.contains("\"12\"") && written.contains("\"23\"") && written.contains("\"3\""), written);
		} finally {
			s.view.getPainter().dispose();
		}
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

	private static String read(Path file) {
		try {
			return Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException e) {
			return "";
		}
	}
}

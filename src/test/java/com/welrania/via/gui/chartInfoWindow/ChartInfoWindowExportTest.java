package com.welrania.via.gui.chartInfoWindow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.CustomFileFilter;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkNodeObject;
import com.welrania.via.queries.QueryObjectAction;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The exports of a chart window, as a user runs them: the intersection flows of node 2 saved as a
 * table in the format chosen in the file dialog, and the chart saved as a PNG image; after a column
 * is moved, the table saved and copied in the order shown.
 */
public class ChartInfoWindowExportTest {

	@Test
	void tableAndChartOfAnIntersectionFlowWindowAreSavedAsChosen(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkDataset network = TestNetwork.load(s.model, dir);
		NetworkLayer layer = (NetworkLayer) TestNetwork.addLayer(s.model, network);
		// v1 and v2 turn at node 2 from link 12 onto link 23
		EventsDataset events = TestNetwork.trips(s.model, dir, 100, 100);
		s.model.addLayer(DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", network, "Events", events)));
		events.load();
		ViaBackgroundWorker.waitUntilFinished();

		NetworkNodeObject node = new NetworkNodeObject("Node 2", layer.getNode(Id.create("2")), layer.getNetwork(), layer);
		QueryObjectAction flows = s.model.getQueryManager().getActionsForObject(node).stream()
				.filter(a -> "Intersection Flows".equals(a.getActionName())).findFirst().orElseThrow();
		// Run on the event thread because the action opens the chart window.
		SwingUtilities.invokeAndWait(() -> flows.doAction(node));
		ChartInfoWindow window = TestDialogs.showing(ChartInfoWindow.class);
		try {
			File txt = save(window, "Save as\u2026", "txt", dir.resolve("flows"));
			// The file is written after the dialog closes, and read returns an empty list until
			// then. Two lines means the header and one row.
			ViaTestSteps.await(() -> read(txt).size() == 2);
			// The count is written as a decimal: two vehicles give 2.0.
			assertEquals(List.of("From Link\tTo Link\t# Vehicles", "12\t23\t2.0"), read(txt));

			File png = save(window, "PNG", "png", dir.resolve("flows"));
			BufferedImage[] image = new BufferedImage[1];
			// The assignment inside the condition keeps the first image that reads; image returns
			// null while the file is missing or unreadable.
			ViaTestSteps.await(() -> (image[0] = image(png)) != null);
			// The saved chart is 800 × 600 px.
			assertEquals(800, image[0].getWidth());
			assertEquals(600, image[0].getHeight());

			// a column dragged to the end: headers and values are both written in the order shown
			JTable table = TestDialogs.find(window, JTable.class, t -> true);
			// The view's first column, From Link, is moved to the end; the column order in the
			// table model stays as it was.
			SwingUtilities.invokeAndWait(() -> table.moveColumn(0, 2));
			File moved = save(window, "Save as\u2026", "txt", dir.resolve("moved"));
			ViaTestSteps.await(() -> read(moved).size() == 2);
			assertEquals(List.of("To Link\t# Vehicles\tFrom Link", "23\t2.0\t12"), read(moved));
			// The copied lines are joined with the platform line separator, with none after the
			// last line.
			String copied = "To Link\t# Vehicles\tFrom Link" + System.lineSeparator() + "23\t2.0\t12";
			TestDialogs.click(window, "Copy to Clipboard");
			// The clipboard may still hold older text, so the test waits for tab-separated
			// content.
			ViaTestSteps.await(() -> clipboard().contains("\t"));
			assertEquals(copied, clipboard());
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	/** Clicks the button, chooses the format's filter and the file in the file dialog, and approves. */
	private static File save(Window window, String button, String format, Path file) throws Exception {
		TestDialogs.click(window, button);
		JFileChooser[] chooser = new JFileChooser[1];
		ViaTestSteps.await(() -> (chooser[0] = fileChooser()) != null);
		SwingUtilities.invokeAndWait(() -> {
			for (FileFilter f : chooser[0].getChoosableFileFilters()) {
				// Every choosable filter is cast, so a filter that is not a CustomFileFilter would
				// throw here. If several filters match, the last one wins.
				if (format.equals(((CustomFileFilter) f).getKey())) {
					chooser[0].setFileFilter(f);
				}
			}
			chooser[0].setSelectedFile(file.toFile());
			// Approving closes the chooser as its save button would.
			chooser[0].approveSelection();
		});
		// the chosen format's extension is added to the name
		return new File(file + "." + format);
	}

	/**
	 * Any read failure gives an empty list, so callers can poll before the file exists.
	 */
	private static List<String> read(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (Exception e) {
			return List.of();
		}
	}

	/**
	 * Gives "" when the clipboard holds no string or cannot be read.
	 */
	private static String clipboard() {
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return "";
		}
	}

	private static BufferedImage image(File file) {
		try {
			return ImageIO.read(file);
		} catch (Exception e) {
			return null;
		}
	}

	/** the file chooser showing in a dialog, or null */
	private static JFileChooser fileChooser() {
		// All open windows are searched, since the chooser's dialog has no owner known to the
		// test.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JFileChooser c = TestDialogs.find((JDialog) w, JFileChooser.class, x -> true);
				// A showing dialog without a chooser gives null here, and the search goes on.
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}
}

/*
 * Each test sets up a model with the car counts extensions. It opens the network and counts
 * resources next to this class, adds both layers and opens the counts layer's analysis window on
 * the event thread. It switches the window's view with the combo box and reads cells of the table
 * whose last of four columns is GEH, where row 7 is hour 7. Every Swing change goes through
 * invokeAndWait, so it has run on the event thread before the next assertion. The window and the
 * view's painter are disposed in finally, however the test ends.
 */
package com.welrania.via.extensions.carcounts.layer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.carcounts.CarCountsPlugin;
import com.welrania.via.extensions.carcounts.layer.analysiswindow.AnalysisWindow;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.Test;

/**
 * The analysis window of the car counts layer: a station unticked in its station list drops out
 * of the GEH analysis shown, and an hour with no volume at all has a GEH of zero.
 */
class CarCountsAnalysisWindowTest {

	@Test
	void untickedStationLeavesTheGehAnalysis() throws Exception {
		ViaTestSetup s = setup();
		AnalysisWindow window = null;
		try {
			window = showAnalysisWindow(s);
			// Any combo box matches; the window's view chooser is the one found.
			JComboBox<?> chooser = TestDialogs.find(window, JComboBox.class, c -> true);
			SwingUtilities.invokeAndWait(() -> chooser.setSelectedIndex(1));
			assertEquals("GEH", chooser.getSelectedItem().toString());
			// The table is picked by having four columns with "GEH" in column 3; column 1 holds
			// the counted volume summed over the ticked stations.
			JTable geh = TestDialogs.find(window, JTable.class, t -> t.getColumnCount() == 4 && "GEH".equals(t.getColumnName(3)));
			// station "a" (south) counted 1000 vehicles in hour 7
			assertEquals(1000.0, geh.getValueAt(7, 1));

			// The station list is the table whose column 1 is "Link"; column 0 holds the tick box.
			TableModel stations = TestDialogs.find(window, JTable.class, t -> "Link".equals(t.getColumnName(1))).getModel();
			for (int row = 0; row < stations.getRowCount(); row++) {
				if (stations.getValueAt(row, 1).toString().startsWith("a ")) {
					// A copy is needed because the lambda cannot capture the changing loop
					// variable.
					int r = row;
					// Writing false into column 0 of the model has the same effect as unticking
					// the box.
					SwingUtilities.invokeAndWait(() -> stations.setValueAt(false, r, 0));
				}
			}
			// Without "a", hour 7 has no counted volume, while hour 1 keeps the other station's
			// 60.
			assertEquals(0.0, geh.getValueAt(7, 1));
			assertEquals(60.0, geh.getValueAt(1, 1));
		} finally {
			// Null if showAnalysisWindow failed before the window was found.
			if (window != null) {
				window.dispose();
			}
			s.view.getPainter().dispose();
		}
	}

	@Test
	void anHourWithoutCountedOrSimulatedVolumeHasAGehOfZero() throws Exception {
		ViaTestSetup s = setup();
		AnalysisWindow window = null;
		try {
			window = showAnalysisWindow(s);
			JComboBox<?> chooser = TestDialogs.find(window, JComboBox.class, c -> true);
			SwingUtilities.invokeAndWait(() -> chooser.setSelectedIndex(1));
			// nothing is simulated, and no station counted in hour 3
			JTable geh = TestDialogs.find(window, JTable.class, t -> t.getColumnCount() == 4 && "GEH".equals(t.getColumnName(3)));
			// With both the counted and the simulated volume zero, the GEH formula would divide by
			// zero; the test expects 0.0, not NaN.
			assertEquals(0.0, geh.getValueAt(3, 1));
			assertEquals(0.0, geh.getValueAt(3, 3));

			JTable stations = TestDialogs.find(window, JTable.class, t -> "Link".equals(t.getColumnName(1)));
			// Switching to the single-station view and selecting the first station happen in one
			// event-thread task.
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedIndex(3);
				stations.setRowSelectionInterval(0, 0);
			});
			assertEquals("Single Counting Station GEH", chooser.getSelectedItem().toString());
			// Looked up again after the switch rather than reusing geh.
			JTable single = TestDialogs.find(window, JTable.class, t -> t.getColumnCount() == 4 && "GEH".equals(t.getColumnName(3)));
			assertEquals(0.0, single.getValueAt(3, 1));
			assertEquals(0.0, single.getValueAt(3, 3));
		} finally {
			if (window != null) {
				window.dispose();
			}
			s.view.getPainter().dispose();
		}
	}

	/**
	 * Initialises every extension of the plug-in on a fresh setup, as loading the plug-in would.
	 */
	private static ViaTestSetup setup() {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension extension : new CarCountsPlugin().getExtensions()) {
			extension.init(s.model);
		}
		return s;
	}

	/** Opens the network and the counts, shows both as layers and opens the counts layer's analysis window. */
	private AnalysisWindow showAnalysisWindow(ViaTestSetup s) throws Exception {
		// getResource resolves the name relative to this class's package.
		Dataset network = ViaTestSteps.open(s.model, Path.of(getClass().getResource("network.xml").toURI()));
		NetworkLayerImpl networkLayer = (NetworkLayerImpl) ViaTestSteps.addLayer(s.model, "network", Map.of("Network", network));
		// Polls until the network layer knows link "b", so the network is in place before the
		// counts layer is added.
		ViaTestSteps.await(() -> networkLayer.getLink(Id.create("b")) != null);
		Dataset counts = ViaTestSteps.open(s.model, Path.of(getClass().getResource("counts.xml").toURI()));
		CarCountsLayer layer = (CarCountsLayer) ViaTestSteps.addLayer(s.model, "counts_car", Map.of("Counts", counts, "Network", network));

		// Scheduled without waiting; TestDialogs.showing then returns the AnalysisWindow once it
		// is showing.
		SwingUtilities.invokeLater(layer::showAnalysisWindow);
		return TestDialogs.showing(AnalysisWindow.class);
	}
}

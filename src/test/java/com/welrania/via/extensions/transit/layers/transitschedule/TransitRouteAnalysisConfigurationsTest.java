package com.welrania.via.extensions.transit.layers.transitschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.utils.data.Id;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.io.config.Group;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Manage Configurations…" of the route selection dialog saves the analysed routes under a name;
 * the configurations are kept with the layer's style in the project.
 */
class TransitRouteAnalysisConfigurationsTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	@Test
	void anOverwrittenConfigurationKeepsItsName(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		TransitLine line = s.schedule.getTransitLine(Id.create("1"));
		TransitRouteAnalysisData data = TransitRouteAnalysisDataUtils.buildTransitRouteAnalysisData(line,
				line.getRoute(Id.create("1e")));

		// Saving A again asks for confirmation of the overwrite; after the round trip, A and B
		// must each appear once.
		save(s.layer, data, "A", false);
		save(s.layer, data, "B", false);
		save(s.layer, data, "A", true);

		// the project is saved and reopened
		Group config = new Group("layer");
		// Storing into a Group, clearing the map and loading the Group back is the project round
		// trip checked here.
		s.layer.storeConfiguration(config);
		s.layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.clear();
		s.layer.loadConfiguration(config);
		// The keys are copied into a TreeSet and compared as a set, so their order does not
		// matter.
		assertEquals(Set.of("A", "B"),
				new TreeSet<>(s.layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.keySet()));
	}

	@Test
	void aConfigurationRenamedWithSpacesAroundTheNameIsLoadedUnderItsNewName(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		TransitLine line = s.schedule.getTransitLine(Id.create("1"));
		TransitRouteAnalysisData data = TransitRouteAnalysisDataUtils.buildTransitRouteAnalysisData(line,
				line.getRoute(Id.create("1e")));
		save(s.layer, data, "A", false);

		// the name typed into the table's cell, then the row loaded
		SwingUtilities.invokeLater(() -> new TransitRouteAnalysisManageDialog(null, s.layer, data).setVisible(true));
		TransitRouteAnalysisManageDialog dialog = TestDialogs.showing(TransitRouteAnalysisManageDialog.class);
		JTable table = TestDialogs.find(dialog, JTable.class, t -> true);
		SwingUtilities.invokeAndWait(() -> {
			// The spaces around the name test trimming: the map key and the cell must both read
			// "B" afterwards.
			table.setValueAt(" B ", 0, 0);
			table.setRowSelectionInterval(0, 0);
		});
		// the row shows the name the configuration is kept under
		assertEquals(Set.of("B"), s.layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.keySet());
		assertEquals("B", table.getValueAt(0, 0));
		TestDialogs.click(dialog, "Load Selected");
		// Loading the selected row closes the dialog, so the test waits until it is gone before
		// disposing it.
		ViaTestSteps.await(() -> !dialog.isShowing());
		dialog.dispose();
	}

	/** Types the name into the manage dialog and clicks "Save", confirming an overwrite. */
	private static void save(TransitScheduleLayer layer, TransitRouteAnalysisData data, String name, boolean overwrite)
			throws Exception {
		SwingUtilities.invokeLater(() -> new TransitRouteAnalysisManageDialog(null, layer, data).setVisible(true));
		TransitRouteAnalysisManageDialog dialog = TestDialogs.showing(TransitRouteAnalysisManageDialog.class);
		// The first text field found in the dialog is where the name is typed.
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(dialog, JTextField.class, f -> true).setText(name));
		TestDialogs.click(dialog, "Save");
		if (overwrite) {
			JOptionPane[] question = new JOptionPane[1];
			// Polls until the overwrite question shows; the one-element array carries the pane out
			// of the lambda.
			ViaTestSteps.await(() -> (question[0] = question()) != null);
			TestDialogs.click(question[0], "Yes");
		}
		ViaTestSteps.await(() -> !dialog.isShowing());
		dialog.dispose();
	}

	/**
	 * Looks through the showing windows for an option pane that has a Yes button, and returns null
	 * while none is found so the caller polls again.
	 */
	private static JOptionPane question() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				JOptionPane p = TestDialogs.find(w, JOptionPane.class,
						o -> TestDialogs.find(o, AbstractButton.class, b -> "Yes".equals(b.getText())) != null);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}
}

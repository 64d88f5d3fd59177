/*
 * Drives the group setup dialog of a vehicles layer, opened by the gear-icon button on the layer's
 * settings panel. Each test first registers colour gradients and the default numeric colour
 * mappings, then adds a vehicles layer over the test network. It clicks within the dialog and
 * waits for the layer's agent groups to change after Apply. In a finally block it clicks OK and
 * waits until the dialog is gone. One test turns on vehicle labels; the other adds a group,
 * applies, renames the group, and applies again.
 */
package com.welrania.via.layers.vehicles;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.GroupSetupDialog;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.DefaultNumericColorMappings;

import java.nio.file.Path;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehiclesSetupDialogTest {

	/** The gear of the layer's settings panel opens the group setup; its Apply sets the group's labels on. */
	@Test
	void gearOpensTheSetupWhoseApplyShowsLabels(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// the colour gradients, as Via registers them in its delayed initialization
		ColorGradients gradients = new ColorGradients();
		// Both registrations happen before the layer is made, so the gradients and their default
		// mappings are in place when it is.
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		Dataset network = TestNetwork.load(s.model, dir);
		// One vehicle, v1, enters traffic on link 12 at 100, moves onto link 23 at 200, and leaves
		// traffic at 300.
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				<event time="100.0" type="vehicle enters traffic" person="p1" link="12" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				<event time="200.0" type="left link" link="12" vehicle="v1"/>
				<event time="200.0" type="entered link" link="23" vehicle="v1"/>
				<event time="300.0" type="vehicle leaves traffic" person="p1" link="23" vehicle="v1" networkMode="car" relativePosition="1.0"/>
				</events>
				""", EventsDataset.class);
		VehiclesLayerImpl layer = (VehiclesLayerImpl) ViaTestSteps.addLayer(s.model, "vehicles",
				Map.of("Network", network, "Events", events));
		// The events are read in the background; waiting until the worker finishes lets the groups
		// settle before the first assertion.
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		// Labels start off, so the await below can pass only through the Apply.
		assertFalse(layer.getAgentGroups().get(0).showLabels);

		// The gear is found by the identity of its icon constant, since the button is not looked
		// up by text or tooltip.
		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		// invokeLater lets the test thread reach TestDialogs.showing while the click opens the
		// dialog.
		SwingUtilities.invokeLater(gear::doClick);
		GroupSetupDialog dialog = TestDialogs.showing(GroupSetupDialog.class);
		try {
			JCheckBox labels = TestDialogs.find(dialog, JCheckBox.class, c -> "Show Vehicle Labels".equals(c.getText()));
			// Ticking the box changes only the dialog; the layer's group picks up the setting on
			// Apply.
			SwingUtilities.invokeAndWait(labels::doClick);
			TestDialogs.click(dialog, "Apply");
			// Polls rather than asserting once, so the check does not depend on when the Apply
			// reaches the layer.
			ViaTestSteps.await(() -> layer.getAgentGroups().get(0).showLabels);
		} finally {
			TestDialogs.click(dialog, "OK");
			ViaTestSteps.await(() -> !dialog.isShowing());
		}
	}

	/** A group added in the setup and applied, then renamed: the next Apply gives the layer's group the new name. */
	@Test
	void addedGroupRenamedAfterApplyKeepsTheNewName(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ColorGradients gradients = new ColorGradients();
		s.model.registry().register(gradients);
		DefaultNumericColorMappings.registerDefaults(gradients);
		Dataset network = TestNetwork.load(s.model, dir);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				</events>
				""", EventsDataset.class);
		// These events stay unloaded; the test needs only the layer's groups, not vehicle data.
		VehiclesLayerImpl layer = (VehiclesLayerImpl) ViaTestSteps.addLayer(s.model, "vehicles",
				Map.of("Network", network, "Events", events));

		JButton gear = TestDialogs.find(layer.getSettingsPanel(), JButton.class, b -> b.getIcon() == DefaultViaIcons.GEAR_24);
		SwingUtilities.invokeLater(gear::doClick);
		GroupSetupDialog dialog = TestDialogs.showing(GroupSetupDialog.class);
		try {
			JButton add = TestDialogs.find(dialog, JButton.class, b -> "Adds a new group".equals(b.getToolTipText()));
			SwingUtilities.invokeAndWait(add::doClick);
			TestDialogs.click(dialog, "Apply");
			// The added group must reach the layer as its second group before its name can be used
			// to find the field.
			ViaTestSteps.await(() -> layer.getAgentGroups().size() == 2);
			// The name field is matched by the name the layer gave the new group, so this lookup
			// must come after the await.
			JTextField name = TestDialogs.find(dialog, JTextField.class, t -> t.getText().equals(layer.getAgentGroups().get(1).getGroup().name));
			SwingUtilities.invokeAndWait(() -> {
				name.setText("Cars");
				// postActionEvent fires the field's action as Enter would, committing the typed
				// name to the dialog.
				name.postActionEvent();
			});
			// The second Apply must carry the rename to the layer's existing group; the await
			// checks that group's name, not the dialog's.
			TestDialogs.click(dialog, "Apply");
			ViaTestSteps.await(() -> "Cars".equals(layer.getAgentGroups().get(1).getGroup().name));
		} finally {
			// OK in the finally block closes the dialog even when an await above fails.
			TestDialogs.click(dialog, "OK");
			ViaTestSteps.await(() -> !dialog.isShowing());
		}
	}
}

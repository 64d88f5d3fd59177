/*
 * Checks that a difference network layer, made by the factory registered as "network:diff" and
 * added beside one loaded test network, takes its network and attributes from its setup dialog.
 * The test opens the dialog with the gear button of the layer's settings panel, picks "Capacity"
 * in each combo box that offers it, confirms with OK, and then reads the layer's fields.
 */
package com.welrania.via.layers.networkDiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The difference network layer from its registered factory, set up through the dialog its gear
 * button opens: the attributes of the chosen network are offered and the chosen ones are kept.
 */
class NetworkDiffLayerTest {

	@Test
	void setupDialogOffersTheNumericAttributesOfTheChosenNetwork(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// This is the model's only network layer; the test never picks a network, yet the final
		// assertSame expects the dialog to end up with this one as network A.
		NetworkLayerImpl network = (NetworkLayerImpl) TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		NetworkDiffLayer layer = (NetworkDiffLayer) DataLoading.layerFactory(s.model, "network:diff").createLayer(Map.of());
		s.model.addLayer(layer);

		JButton gear = TestDialogs.find((JPanel) layer.getSettingsPanel(), JButton.class,
				b -> "Setup Difference Network".equals(b.getToolTipText()));
		// invokeLater lets the test thread go on while the click is handled, so
		// TestDialogs.showing can wait for the dialog to appear.
		SwingUtilities.invokeLater(gear::doClick);
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		try {
			// both sides choose the capacity of the only network
			List<JComboBox<?>> attributeChoosers = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				// The predicate always returns false, so it acts as a visitor over the combo
				// boxes. Each box holding a "Capacity" item gets that item selected and is
				// recorded, once per matching item.
				TestDialogs.find(dialog.getContentPane(), JComboBox.class, c -> {
					for (int i = 0; i < c.getItemCount(); i++) {
						if ("Capacity".equals(c.getItemAt(i).toString())) {
							c.setSelectedIndex(i);
							attributeChoosers.add(c);
						}
					}
					return false;
				});
			});
			assertEquals(2, attributeChoosers.size(), "the attributes of A and of B are offered");
		} finally {
			// Clicking OK in the finally block closes the dialog even when the assertion above
			// fails.
			TestDialogs.click(dialog, "OK");
		}
		// This empty task returns only after the event queue has run what the OK click queued
		// before it, so the layer's fields read below are already set.
		SwingUtilities.invokeAndWait(() -> { });

		assertSame(network, layer.networkA);
		// Checking for null first gives a plain failure rather than a NullPointerException on
		// getName.
		assertNotNull(layer.attributeA);
		assertEquals("Capacity", layer.attributeA.getName());
		assertEquals("Capacity", layer.attributeB.getName());
	}
}

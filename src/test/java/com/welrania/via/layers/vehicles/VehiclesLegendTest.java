/*
 * Checks the legend group that a vehicles layer adds to the model's legend. A layer over the test
 * network and an empty events file starts out colouring by relative speed. Its nested legend group
 * then lists a title entry followed by one entry per colour of that ramp. After a style saved with
 * a fixed symbol colour is chosen from the styles menu, the nested group shows only a "Vehicles"
 * entry.
 */
package com.welrania.via.layers.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.styles.StylesMenu;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.mapping.color.NumericColorMapping;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehiclesLegendTest {

	/** A new vehicles layer colours by relative speed; its legend shows that attribute and its colour ramp. */
	@Test
	void legendShowsTheSpeedColours(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		Dataset network = TestNetwork.load(s.model, dir);
		// The events file is empty and is never loaded; the legend entries are expected without
		// any vehicle data.
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				</events>
				""", EventsDataset.class);
		VehiclesLayerImpl layer = (VehiclesLayerImpl) ViaTestSteps.addLayer(s.model, "vehicles",
				Map.of("Network", network, "Events", events));

		// Picks the legend group of this layer by identity; orElseThrow fails the test if the
		// layer added none.
		ViaLegendGroup layerGroup = s.model.getLegend().getGroups().stream().filter(g -> g.layer() == layer).findFirst()
				.orElseThrow();
		// The first entry of the layer's group is itself a group, here the colour legend of the
		// first agent group.
		List<ViaLegendEntry> entries = ((ViaLegendGroup) layerGroup.getEntries().get(0)).getEntries();
		assertEquals("Colors: vehicle.speed - relative", entries.get(0).getName());
		NumericColorMapping ramp = (NumericColorMapping) layer.getAgentGroups().get(0).symbolColorGroup.colorMappings
				.get("vehicle.speed - relative");
		// The title entry sits at index 0, then one entry per ramp colour, so a five-colour ramp,
		// for example, gives six entries.
		assertEquals(1 + ramp.getEntries().size(), entries.size(), "one entry per colour of the ramp");
	}

	/** Use Style > a style whose group has one fixed colour: the legend shows that colour, not the speed ramp. */
	@Test
	void styleChosenFromUseStyleIsShownInTheLegend(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		Dataset network = TestNetwork.load(s.model, dir);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				</events>
				""", EventsDataset.class);
		VehiclesLayerImpl layer = (VehiclesLayerImpl) ViaTestSteps.addLayer(s.model, "vehicles",
				Map.of("Network", network, "Events", events));
		// Adds an empty style named "Fixed"; the menu item is found later by this same name.
		Group style = layer.getStylesManager().add("Fixed");
		StylesMenu menu = new StylesMenu(layer, s.model.getGlobalStyles());
		try {
			GroupDisplaySettings group = layer.getAgentGroups().get(0);
			group.symbolColorGroup.type = SelectorGroup.PropertyType.FIXED;
			// The style is saved while the colour type is FIXED, and the type is then put back to
			// MAPPING. The legend after the click can show one fixed colour only if choosing the
			// style restores the saved type.
			layer.saveStyle(style);
			group.symbolColorGroup.type = SelectorGroup.PropertyType.MAPPING;

			JMenuItem item = TestDialogs.find(menu.getPopupMenu(), JMenuItem.class, i -> "Fixed".equals(i.getText()));
			// The click runs on the event thread and is waited for, so the style is applied before
			// the legend is read.
			SwingUtilities.invokeAndWait(item::doClick);
			ViaLegendGroup layerGroup = s.model.getLegend().getGroups().stream().filter(g -> g.layer() == layer)
					.findFirst().orElseThrow();
			List<ViaLegendEntry> entries = ((ViaLegendGroup) layerGroup.getEntries().get(0)).getEntries();
			assertEquals(List.of("Vehicles"), entries.stream().map(ViaLegendEntry::getName).toList());
		} finally {
			// The menu is disposed and the added style removed even when an assertion fails.
			menu.dispose();
			layer.getStylesManager().remove(style);
		}
	}
}

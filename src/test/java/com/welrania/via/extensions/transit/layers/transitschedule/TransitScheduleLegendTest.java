/*
 * Checks that picking a saved style from the layer's style menu puts that style's stop colours
 * into the map legend. The test saves a style whose stop colour is mapped through a two-colour
 * numeric ramp, sets the live setting back to a fixed colour, clicks the style's menu item and
 * counts the entries of the layer's legend group. The finally block disposes the menu and removes
 * the style, so the styles manager is left as the test found it.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.extensions.transit.TransitTestScenario;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.styles.StylesMenu;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.mapping.color.NumericColorMapping;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransitScheduleLegendTest {

	@AfterAll
	static void close() {
		TransitTestScenario.disposeWindows();
	}

	/** Use Style > a style colouring stops by line count: the legend shows the style's colours. */
	@Test
	void styleChosenFromUseStyleIsShownInTheLegend(@TempDir Path dir) throws Exception {
		TransitTestScenario s = TransitTestScenario.load(dir);
		TransitScheduleLayer layer = s.layer;
		Group style = layer.getStylesManager().add("By lines");
		StylesMenu menu = new StylesMenu(layer, s.model.getGlobalStyles());
		try {
			NumericColorMapping ramp = new NumericColorMapping();
			// The ramp gets two values, 1 and 2, so it has two entries.
			ramp.addColor(1, 0xff0000ff);
			ramp.addColor(2, 0xffff0000);
			layer.getDisplaySettingsData().stopColorGroup.colorMappings.put("Number of Lines Serving Stop", ramp);
			layer.getDisplaySettingsData().stopColorGroup.mappingAttributeName = "Number of Lines Serving Stop";
			layer.getDisplaySettingsData().stopColorGroup.type = SelectorGroup.PropertyType.MAPPING;
			layer.saveStyle(style);
			// The style has already captured the mapping, so this reset means the legend can only
			// show the ramp if clicking the menu item restores it.
			layer.getDisplaySettingsData().stopColorGroup.type = SelectorGroup.PropertyType.FIXED;

			JMenuItem item = TestDialogs.find(menu.getPopupMenu(), JMenuItem.class, i -> "By lines".equals(i.getText()));
			// invokeAndWait runs the click on the Swing event thread and returns only after it is
			// done, so the legend is read after the style has been applied.
			SwingUtilities.invokeAndWait(item::doClick);
			// The group is matched by identity to this layer, and orElseThrow fails the test if
			// the legend has no group for it.
			ViaLegendGroup layerGroup = s.model.getLegend().getGroups().stream().filter(g -> g.layer() == layer)
					.findFirst().orElseThrow();
			List<ViaLegendEntry> entries = layerGroup.getEntries();
			// With the two colours added above, this expects 1 + 2 = 3 entries.
			assertEquals(1 + ramp.getEntries().size(), entries.size(), "one entry per colour of the ramp");
		} finally {
			menu.dispose();
			layer.getStylesManager().remove(style);
		}
	}
}

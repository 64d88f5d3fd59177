/*
 * Tests check what the network layer draws and what it lists in the legend. The first test loads
 * three nodes and two links, sets a capacity colour mapping directly in the layer's display
 * settings, and takes screenshots through the registered ScreenshotRecorder until both colours
 * appear in one frame. The second saves a capacity style, puts the layer's settings back, picks
 * the style from the StylesMenu and reads the legend group that belongs to the layer. screenshot
 * waits for the recorder's PNG file to exist and to be readable.
 */
package com.welrania.via.layers.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.styles.StylesMenu;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.tools.ScreenshotRecorder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NetworkLayerDrawTest {

	@Test
	void networkFileIsDrawnWithLinksColouredByCapacity(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = DataLoading.networkLayer(s.model, dir.resolve("network.xml"), """
				<nodes>
					<node id="1" x="0" y="0"/>
					<node id="2" x="500" y="500"/>
					<node id="3" x="1000" y="1000"/>
				</nodes>
				<links capperiod="01:00:00">
					<link id="small" from="1" to="2" length="700" freespeed="10" capacity="500" permlanes="1" modes="car"/>
					<link id="big" from="2" to="3" length="700" freespeed="10" capacity="3000" permlanes="1" modes="car"/>
				</links>
				""");

		// links up to a capacity of 1000 red, above blue
		NumericColorMapping byCapacity = new NumericColorMapping();
		// With interpolation off, capacity 500 gets a plain colour and not a red-blue blend, which
		// the pixel test below would not count.
		byCapacity.setInterpolating(false);
		// Opaque ARGB colours: 0xFFFF0000 is pure red and 0xFF0000FF is pure blue.
		byCapacity.addColor(0, 0xFFFF0000);
		byCapacity.addColor(1000, 0xFF0000FF);
		// The type MAPPING and the attribute name choose which entry of colorMappings colours the
		// links.
		layer.displaySettingsData.linkColorGroup.type = SelectorGroup.PropertyType.MAPPING;
		layer.displaySettingsData.linkColorGroup.mappingAttributeName = "Capacity";
		layer.displaySettingsData.linkColorGroup.colorMappings.put("Capacity", byCapacity);
		// The fields were changed directly, so a redraw is requested to make the layer use them.
		layer.requestRedraw();

		// the layer builds its drawing data on threads of its own: take screenshots until both show
		ScreenshotRecorder recorder = s.model.registry().find(ScreenshotRecorder.class);
		File png = dir.resolve("shot.png").toFile();
		boolean red = false;
		boolean blue = false;
		// Up to 40 screenshots, each waiting up to 2 s; the loop stops as soon as one image shows
		// both colours.
		for (int i = 0; i < 40 && !(red && blue); i++) {
			BufferedImage img = screenshot(recorder, png);
			// Both flags are reset for each image, so both colours must be found in the same
			// frame.
			red = false;
			blue = false;
			// img is null when no screenshot file could be read; the scan is skipped and another
			// shot is tried.
			for (int y = 0; img != null && y < img.getHeight(); y++) {
				for (int x = 0; x < img.getWidth(); x++) {
					int rgb = img.getRGB(x, y);
					int r = (rgb >> 16) & 0xFF;
					int g = (rgb >> 8) & 0xFF;
					int b = rgb & 0xFF;
					// For example, pixel (200, 10, 20) has r 200 and g+b 30 < 50, so it counts as
					// red; blended edge pixels fail the test.
					red |= r > 100 && g + b < r / 4;
					blue |= b > 100 && r + g < b / 4;
				}
			}
		}
		assertTrue(red, "the link of capacity 500 is drawn red");
		assertTrue(blue, "the link of capacity 3000 is drawn blue");
	}

	/** Use Style > a style that colours the links by capacity: the legend lists the capacity colours. */
	@Test
	void styleChosenFromUseStyleIsShownInTheLegend(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NetworkLayerImpl layer = (NetworkLayerImpl) TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		// The style is added before the try block, so finally can always remove it.
		Group style = layer.getStylesManager().add("By Capacity");
		StylesMenu menu = new StylesMenu(layer, s.model.getGlobalStyles());
		try {
			NumericColorMapping byCapacity = new NumericColorMapping();
			byCapacity.addColor(0, 0xFFFF0000);
			byCapacity.addColor(1000, 0xFF0000FF);
			// The old type and name are kept and put back after saveStyle, so the click below must
			// apply the style for the legend to show capacity.
			SelectorGroup.PropertyType type = layer.displaySettingsData.linkColorGroup.type;
			String name = layer.displaySettingsData.linkColorGroup.mappingAttributeName;
			layer.displaySettingsData.linkColorGroup.type = SelectorGroup.PropertyType.MAPPING;
			layer.displaySettingsData.linkColorGroup.mappingAttributeName = "Capacity";
			layer.displaySettingsData.linkColorGroup.colorMappings.put("Capacity", byCapacity);
			layer.saveStyle(style);
			layer.displaySettingsData.linkColorGroup.type = type;
			layer.displaySettingsData.linkColorGroup.mappingAttributeName = name;

			JMenuItem item = TestDialogs.find(menu.getPopupMenu(), JMenuItem.class, i -> "By Capacity".equals(i.getText()));
			// The menu item is clicked on the event thread.
			SwingUtilities.invokeAndWait(item::doClick);
			ViaLegendGroup group = s.model.getLegend().getGroups().stream().filter(g -> g.layer() == layer).findFirst().orElseThrow();
			List<String> names = group.getEntries().stream().map(ViaLegendEntry::getName).toList();
			// The attribute name comes first, then one entry for each colour stop, printed as a
			// double: 0 gives "0.0".
			assertEquals(List.of("Capacity", "0.0", "1000.0"), names);
		} finally {
			// The menu and the style are cleaned up even when an assertion fails.
			menu.dispose();
			layer.getStylesManager().remove(style);
		}
	}

	/**
	 * Saves a screenshot of the next frame, as the screenshot tool does, and reads it back.
	 */
	static BufferedImage screenshot(ScreenshotRecorder recorder, File png) throws Exception {
		// The old file is deleted first, so a file that exists later must come from this frame.
		png.delete();
		recorder.saveSingleFrame(png.getPath());
		// Up to 40 checks 50 ms apart, about 2 s in all.
		for (int wait = 0; wait < 40; wait++) {
			Thread.sleep(50);
			if (png.exists()) {
				try {
					// A file that is still being written may fail to read or give null; either way
					// the loop tries again.
					BufferedImage img = ImageIO.read(png);
					if (img != null) {
						return img;
					}
				} catch (Exception e) {
					// still being written
				}
			}
		}
		// null means no readable image appeared in time.
		return null;
	}
}

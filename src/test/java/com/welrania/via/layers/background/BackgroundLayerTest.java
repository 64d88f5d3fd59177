/*
 * Saves a project whose background layer is red, opens it into a fresh model, and checks the
 * restored colour. It also paints the background's first legend icon to check that it shows the
 * same red.
 */
package com.welrania.via.layers.background;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.legend.ViaLegendGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackgroundLayerTest {

	/**
	 * Saving and reopening each use a model made here, so both get the same OSHelper registration.
	 */
	private static ViaModelImpl createModel() {
		ViaModelImpl model = new ViaTestSetup().model;
		model.registry().register(new LinuxHelper(), OSHelper.class);
		return model;
	}

	/** The legend of a reopened project shows the background colour that was saved. */
	@Test
	void reopenedProjectShowsTheSavedColourInTheLegend(@TempDir Path dir) throws Exception {
		ViaModelImpl model = createModel();
		model.getLayer(BackgroundLayer.class).setBackgroundColor(0xFFFF0000);
		File file = dir.resolve("red.via").toFile();
		new ViaFileImpl(file.getAbsolutePath(), null).saveModel(model).join(20000);

		ViaModelImpl opened = createModel();
		new ViaFileImpl(file, null).loadModel(opened).join(20000);
		BackgroundLayer layer = opened.getLayer(BackgroundLayer.class);
		assertEquals(0xFFFF0000, layer.getBackgroundColor());
		ViaLegendGroup group = opened.getLegend().getGroups().stream().filter(g -> g.layer() == layer).findFirst().get();
		Icon icon = group.getEntries().get(0).getIcon();
		// The icon is painted into a 16 by 16 ARGB image. The centre pixel (8, 8) is read, so the
		// check looks at the fill rather than any border.
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, img.getGraphics(), 0, 0);
		assertEquals(0xFFFF0000, img.getRGB(8, 8));
	}
}

/*
 * Saves a model whose legend width is 400 to a project file and opens it into a second model. It
 * checks that the loaded legend and its width slider both show 400.
 */
package com.welrania.via.overlay.legend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.io.ViaFileImpl;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JPanel;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legend's settings panel, as the overlays control shows it, when a project is opened as
 * {@code ViaWindow.openFile} opens it.
 */
class LegendSettingsTest {

	/**
	 * Each model gets a LinuxHelper registered as its OSHelper before use.
	 */
	private static ViaModelImpl createModel() {
		ViaModelImpl model = new ViaTestSetup().model;
		model.registry().register(new LinuxHelper(), OSHelper.class);
		return model;
	}

	/**
	 * Fails the test through orElseThrow if the model has no legend overlay.
	 */
	private static LegendOverlay legend(ViaModelImpl model) {
		return model.getOverlays().stream().filter(o -> o instanceof LegendOverlay).map(o -> (LegendOverlay) o)
				.findFirst().orElseThrow();
	}

	@Test
	void openedProjectShowsItsLegendWidth(@TempDir Path dir) throws Exception {
		ViaModelImpl saved = createModel();
		legend(saved).setWidth(400);
		File file = dir.resolve("legend.via").toFile();
		// Waits for the save to finish before the file is loaded.
		new ViaFileImpl(file.getAbsolutePath(), null).saveModel(saved).join(20000);

		ViaModelImpl opened = createModel();
		// The settings panel is made before the project is loaded, so the slider must follow a
		// load that happens after it exists.
		JPanel settings = legend(opened).getSettingsPanel();
		new ViaFileImpl(file, null).loadModel(opened).join(20000);

		assertEquals(400, legend(opened).getWidth());
		// The width slider is the one whose maximum is 550.
		JSlider width = TestDialogs.find(settings, JSlider.class, slider -> slider.getMaximum() == 550);
		assertEquals(400, width.getValue());
	}
}

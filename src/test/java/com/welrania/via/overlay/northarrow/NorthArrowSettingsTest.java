package com.welrania.via.overlay.northarrow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The north arrow configured through its settings panel, as the overlays control shows it: one step
 * on the size slider makes the arrow one step larger.
 */
class NorthArrowSettingsTest {

	@Test
	void oneStepOnTheSizeSliderMakesTheArrowOneStepLarger() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		NorthArrowOverlay arrow = s.model.getOverlays().stream().filter(o -> o instanceof NorthArrowOverlay)
				.map(o -> (NorthArrowOverlay) o).findFirst().orElseThrow();
		float size = arrow.getSize();
		SwingUtilities.invokeAndWait(() -> {
			// The size slider is picked out by its maximum of 101 and moved on the event thread,
			// where Swing components are changed.
			JSlider slider = TestDialogs.find(arrow.getSettingsPanel(), JSlider.class, c -> c.getMaximum() == 101);
			slider.setValue(slider.getValue() + 1);
		});
		// One slider step must change the size by exactly 1.
		assertEquals(size + 1, arrow.getSize());
	}
}

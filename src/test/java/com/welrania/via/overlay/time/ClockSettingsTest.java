package com.welrania.via.overlay.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The clock configured through its settings panel, as the overlays control shows it: one step on
 * the size slider makes the clock one step larger.
 */
class ClockSettingsTest {

	@Test
	void oneStepOnTheSizeSliderMakesTheClockOneStepLarger() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ClockOverlay clock = s.model.getOverlays().stream().filter(o -> o instanceof ClockOverlay)
				.map(o -> (ClockOverlay) o).findFirst().orElseThrow();
		float size = clock.getSize();
		SwingUtilities.invokeAndWait(() -> {
			// The size slider is picked out by its maximum of 101 and moved on the event thread,
			// where Swing components are changed.
			JSlider slider = TestDialogs.find(clock.getSettingsPanel(), JSlider.class, c -> c.getMaximum() == 101);
			slider.setValue(slider.getValue() + 1);
		});
		// One slider step must change the size by exactly 1.
		assertEquals(size + 1, clock.getSize());
	}
}

/*
 * Adds a preset through AddPresetDialog with chosen "Save Current …" checkboxes, then changes the
 * model and applies the preset to see what comes back. Every test follows the same order. The
 * dialog is shown with invokeLater and found with TestDialogs.showing. The checkboxes are set on
 * the event thread, Add is clicked, and the test waits until the model holds one preset. The
 * dialog is disposed before the model is changed and the preset applied. Overlay styles, layer
 * visibility, the view and the clock size are each checked this way.
 */
package com.welrania.via.gui.presets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestNetwork;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.ViaWindow;
import com.welrania.via.data.presets.Preset;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.overlay.scalebar.ScalebarOverlay;
import com.welrania.via.overlay.time.ClockOverlay;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A preset added through the dialog the layers control opens and applied later: with the overlay
 * styles ticked, the overlays get back the style they had when the preset was added; with the view
 * ticked, the view comes back as it was; with the layer styles ticked but not the layer
 * visibility, each layer keeps the visibility it has.
 */
class AddPresetDialogTest {

	@Test
	void presetWithOverlayStylesRestoresThem() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// The scale bar is the first ScalebarOverlay among the model's overlays; orElseThrow fails
		// the test if there is none.
		ScalebarOverlay scalebar = s.model.getOverlays().stream().filter(o -> o instanceof ScalebarOverlay)
				.map(o -> (ScalebarOverlay) o).findFirst().orElseThrow();
		// Red is set before the preset is taken and blue after it, so reading red back afterwards
		// shows the preset restored the style.
		scalebar.setColor(0xFFFF0000);

		// invokeLater returns at once, so the test thread stays free to wait for the dialog
		// whatever setVisible does on the event thread.
		SwingUtilities.invokeLater(() -> new AddPresetDialog(s.model).setVisible(true));
		AddPresetDialog dialog = TestDialogs.showing(AddPresetDialog.class);
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(dialog.getContentPane(), JCheckBox.class,
				c -> "Save Current Overlay Styles".equals(c.getText())).setSelected(true));
		TestDialogs.click(dialog, "Add");
		// Add may finish after the click returns; waiting on the preset count keeps get(0) below
		// from reading an empty list.
		ViaTestSteps.await(() -> s.model.presets().getPresets().size() == 1);
		SwingUtilities.invokeAndWait(dialog::dispose);

		scalebar.setColor(0xFF0000FF);
		Preset preset = s.model.presets().getPresets().get(0);
		s.model.presets().applyPreset(preset);
		Group style = new Group("scalebar");
		// saveStyle writes the overlay's current style into a fresh group, from which the colour
		// is read with 0 as the fallback.
		scalebar.saveStyle(style);
		assertEquals(0xFFFF0000, style.getIntParamValue("color", 0));
	}

	@Test
	void presetWithLayerStylesButNotVisibilityLeavesLayersAsTheyAre(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		AbstractLayer layer = TestNetwork.addLayer(s.model, TestNetwork.load(s.model, dir));
		// The new network layer starts active, so turning it off below is a real change that a
		// restored visibility would undo.
		assertTrue(layer.isActive());

		SwingUtilities.invokeLater(() -> new AddPresetDialog(s.model).setVisible(true));
		AddPresetDialog dialog = TestDialogs.showing(AddPresetDialog.class);
		// Layer styles are saved but visibility is unticked explicitly, whatever its default.
		SwingUtilities.invokeAndWait(() -> {
			TestDialogs.find(dialog.getContentPane(), JCheckBox.class,
					c -> "Save Current Layer Styles".equals(c.getText())).setSelected(true);
			TestDialogs.find(dialog.getContentPane(), JCheckBox.class,
					c -> "Save Current Layer Visibility".equals(c.getText())).setSelected(false);
		});
		TestDialogs.click(dialog, "Add");
		ViaTestSteps.await(() -> s.model.presets().getPresets().size() == 1);
		SwingUtilities.invokeAndWait(dialog::dispose);

		// The layer is turned off after the preset was taken. Had the preset stored visibility,
		// applying it would make the layer active again.
		layer.setActive(false);
		s.model.presets().applyPreset(s.model.presets().getPresets().get(0));
		assertFalse(layer.isActive());
	}

	@Test
	void presetWithTheViewOfARotatedViewRestoresItsZoom() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaViewImpl view = s.model.getView();
		// The view is fitted to the square from 0 to 1000 on both axes and rotated by a quarter
		// turn. The deltas expected below are 500, the midpoint of 0 and 1000.
		view.zoomTo(0, 0, 1000, 1000, Math.PI / 2);
		float zoom = view.getZoomLevel();

		SwingUtilities.invokeLater(() -> new AddPresetDialog(s.model).setVisible(true));
		AddPresetDialog dialog = TestDialogs.showing(AddPresetDialog.class);
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(dialog.getContentPane(), JCheckBox.class,
				c -> "Save Current View".equals(c.getText())).setSelected(true));
		TestDialogs.click(dialog, "Add");
		ViaTestSteps.await(() -> s.model.presets().getPresets().size() == 1);
		SwingUtilities.invokeAndWait(dialog::dispose);

		// Zooming out changes the zoom level, so getting the recorded level back shows the preset
		// restored it.
		view.zoomOut();
		s.model.presets().applyPreset(s.model.presets().getPresets().get(0));
		// The zoom may differ by 1 % of its value and each delta by 1 unit.
		assertEquals(zoom, view.getZoomLevel(), zoom / 100);
		assertEquals(500, view.getDeltaX(), 1);
		assertEquals(500, view.getDeltaY(), 1);
	}

	@Test
	void presetWithOverlayStylesDrawsTheDigitalClockInItsSize(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			ClockOverlay clock = s.model.getOverlays().stream().filter(o -> o instanceof ClockOverlay)
					.map(o -> (ClockOverlay) o).findFirst().orElseThrow();
			// The size slider is picked out as the settings slider whose maximum is 101.
			JSlider size = TestDialogs.find(clock.getSettingsPanel(), JSlider.class, c -> c.getMaximum() == 101);
			SwingUtilities.invokeAndWait(() -> {
				// The click toggles the Analog checkbox, and the size is set to 100 before the
				// preset is taken.
				TestDialogs.find(clock.getSettingsPanel(), JCheckBox.class, c -> "Analog".equals(c.getText())).doClick();
				size.setValue(100);
			});

			SwingUtilities.invokeLater(() -> new AddPresetDialog(s.model).setVisible(true));
			AddPresetDialog dialog = TestDialogs.showing(AddPresetDialog.class);
			SwingUtilities.invokeAndWait(() -> TestDialogs.find(dialog.getContentPane(), JCheckBox.class,
					c -> "Save Current Overlay Styles".equals(c.getText())).setSelected(true));
			TestDialogs.click(dialog, "Add");
			ViaTestSteps.await(() -> s.model.presets().getPresets().size() == 1);
			SwingUtilities.invokeAndWait(dialog::dispose);

			// The size drops to 20 after the preset was added, so large text in the final
			// screenshot shows the preset brought 100 back.
			SwingUtilities.invokeAndWait(() -> size.setValue(20));
			// Screenshots are taken only once the view's graphics have a width.
			ViaTestSteps.await(() -> s.view.getPGraphics().width > 0);
			// The clock is drawn once at size 20 before the preset is applied, so the next
			// screenshot follows a change from the small size.
			ViaTestSteps.screenshot(s.model, dir.resolve("small.png"));
			s.model.presets().applyPreset(s.model.presets().getPresets().get(0));
			BufferedImage image = ViaTestSteps.screenshot(s.model, dir.resolve("large.png"));

			// the time text, right-aligned 20 px from the right edge at the top, is drawn with a 50 px font
			int w = image.getWidth();
			// The pixel at (w-2, 2) lies right of the text, which ends 20 px from the edge, and
			// serves as the background colour.
			int background = image.getRGB(w - 2, 2);
			int top = -1;
			int bottom = -1;
			// The scan covers rows 0 to 119 and columns w-300 to w-21. top keeps the first row
			// with any non-background pixel and bottom the last. Text covering rows 30 to 70, for
			// example, gives 70 - 30 = 40.
			for (int y = 0; y < 120; y++) {
				for (int x = w - 300; x < w - 20; x++) {
					if (image.getRGB(x, y) != background) {
						top = top < 0 ? y : top;
						bottom = y;
					}
				}
			}
			// A height over 25 px separates the 50 px font from the smaller size; the message
			// reports the measured height.
			assertTrue(bottom - top > 25, "time text " + (bottom - top + 1) + " px high");
		} finally {
			TestWindow.dispose(window);
		}
	}
}

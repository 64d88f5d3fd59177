package com.welrania.via.gui.presets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.data.presets.Preset;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlay.scalebar.ScalebarOverlay;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A preset added through the dialog the layers control opens and applied later: with the overlay
 * styles ticked, the overlays get back the style they had when the preset was added; with the view
 * ticked, the view comes back as it was.
 */
class AddPresetDialogTest {

	@Test
	void presetWithOverlayStylesRestoresThem() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ScalebarOverlay scalebar = s.model.getOverlays().stream().filter(o -> o instanceof ScalebarOverlay)
				.map(o -> (ScalebarOverlay) o).findFirst().orElseThrow();
		scalebar.setColor(0xFFFF0000);

		SwingUtilities.invokeLater(() -> new AddPresetDialog(s.model).setVisible(true));
		AddPresetDialog dialog = TestDialogs.showing(AddPresetDialog.class);
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(dialog.getContentPane(), JCheckBox.class,
				c -> "Save Current Overlay Styles".equals(c.getText())).setSelected(true));
		TestDialogs.click(dialog, "Add");
		ViaTestSteps.await(() -> s.model.presets().getPresets().size() == 1);
		SwingUtilities.invokeAndWait(dialog::dispose);

		scalebar.setColor(0xFF0000FF);
		Preset preset = s.model.presets().getPresets().get(0);
		s.model.presets().applyPreset(preset);
		Group style = new Group("scalebar");
		scalebar.saveStyle(style);
		assertEquals(0xFFFF0000, style.getIntParamValue("color", 0));
	}

	@Test
	void presetWithTheViewOfARotatedViewRestoresItsZoom() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaViewImpl view = s.model.getView();
		view.zoomTo(0, 0, 1000, 1000, Math.PI / 2);
		float zoom = view.getZoomLevel();

		SwingUtilities.invokeLater(() -> new AddPresetDialog(s.model).setVisible(true));
		AddPresetDialog dialog = TestDialogs.showing(AddPresetDialog.class);
		SwingUtilities.invokeAndWait(() -> TestDialogs.find(dialog.getContentPane(), JCheckBox.class,
				c -> "Save Current View".equals(c.getText())).setSelected(true));
		TestDialogs.click(dialog, "Add");
		ViaTestSteps.await(() -> s.model.presets().getPresets().size() == 1);
		SwingUtilities.invokeAndWait(dialog::dispose);

		view.zoomOut();
		s.model.presets().applyPreset(s.model.presets().getPresets().get(0));
		assertEquals(zoom, view.getZoomLevel(), zoom / 100);
		assertEquals(500, view.getDeltaX(), 1);
		assertEquals(500, view.getDeltaY(), 1);
	}
}

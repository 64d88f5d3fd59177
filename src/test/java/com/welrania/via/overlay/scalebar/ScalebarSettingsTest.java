package com.welrania.via.overlay.scalebar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.app.preferences.PreferencesReader;
import com.welrania.via.gui.FontChooser;
import com.welrania.via.io.config.Group;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scale bar configured through its settings panel, as the overlays control shows it: a unit
 * typed into the editable unit field and confirmed is the unit the scale bar is drawn with.
 */
class ScalebarSettingsTest {

	@Test
	void typedUnitIsUsed() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ScalebarOverlay scalebar = scalebar(s);
		// The unit box is the editable one with "km" at index 4; "furlong" is not among its items,
		// so the box must take free text.
		type(scalebar, 4, "km", "furlong");

		Group style = new Group("scalebar");
		scalebar.saveStyle(style);
		// The saved style carries the unit the scale bar draws with.
		assertEquals("furlong", style.getParamValue("unit"));
	}

	@Test
	void defaultFontIsThePreferredFont(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// The preferred font is set before the scale bar is looked up or shown.
		PreferencesReader.loadPrefs(s.model.getPreferences(),
				new BufferedReader(new StringReader("<preferences><fontname>DejaVu Serif</fontname></preferences>")));
		ScalebarOverlay scalebar = scalebar(s);
		scalebar.setActive(true);
		ViaWindow window = TestWindow.open(s);
		try {
			// the window lays out its docks after it shows: both images are taken once the view has
			// drawn at the viewer's size for a second
			ViaTestSteps.await(() -> s.view.getPGraphics().width > 0);
			Dimension drawn;
			// Sizes taken one second apart are compared; the loop ends only once the drawn size
			// has held still and equals the viewer's size.
			do {
				drawn = new Dimension(s.view.getPGraphics().width, s.view.getPGraphics().height);
				Thread.sleep(1000);
			} while (!drawn.equals(new Dimension(s.view.getPGraphics().width, s.view.getPGraphics().height))
					|| !drawn.equals(s.view.getSize()));
			BufferedImage preferred = ViaTestSteps.screenshot(s.model, dir.resolve("preferred.png"));
			SwingUtilities.invokeAndWait(() -> {
				FontChooser fonts = TestDialogs.find(scalebar.getSettingsPanel(), FontChooser.class, c -> true);
				// Selecting another item first makes the return to index 0 a change the chooser
				// reports.
				fonts.setSelectedIndex(2);
				fonts.setSelectedIndex(0);
			});
			BufferedImage chosen = ViaTestSteps.screenshot(s.model, dir.resolve("chosen.png"));

			// the scale bar's labels at the bottom left
			int h = preferred.getHeight();
			// The 300 × 60 pixel strip at the bottom left of both images must match: the default
			// font draws just as the chooser's first font does.
			assertArrayEquals(preferred.getRGB(0, h - 60, 300, 60, null, 0, 300), chosen.getRGB(0, h - 60, 300, 60, null, 0, 300));
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** A multiplier typed into the editable field and confirmed is the one the scale bar uses. */
	@Test
	void typedMultiplierIsUsed() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ScalebarOverlay scalebar = scalebar(s);
		// The multiplier box is the editable one with "0.001" at index 1.
		type(scalebar, 1, "0.001", "0.5");

		Group style = new Group("scalebar");
		scalebar.saveStyle(style);
		assertEquals("0.5", style.getParamValue("unitMultiplier"));
	}

	/** A multiplier of 0 typed and confirmed leaves a view that still draws its frames. */
	@Test
	void zeroMultiplierStillDraws(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ScalebarOverlay scalebar = scalebar(s);
		scalebar.setActive(true);
		ViaWindow window = TestWindow.open(s);
		try {
			ViaTestSteps.await(() -> s.view.getPGraphics().width > 0);
			// A 1000 × 1000 area is shown, so the scale bar has a map scale to draw.
			s.model.getView().zoomTo(0, 0, 1000, 1000, 0);
			type(scalebar, 1, "0.001", "0");
			// The test passes once the view has drawn a frame after the zero multiplier and the
			// screenshot is taken.
			ViaTestSteps.screenshot(s.model, dir.resolve("zero.png"));
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** The settings of a loaded style with more segments than the spinner offers show its values. */
	@Test
	void settingsShowALoadedStyle() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ScalebarOverlay scalebar = scalebar(s);
		Group style = new Group("scalebar");
		style.addParam("unit", "km");
		style.addParam("unitMultiplier", 0.001);
		// 25 segments, more than the spinner offers; the saved style must keep 25 rather than a
		// value the spinner clamped.
		style.addParam("segments", 25);
		scalebar.loadStyle(style);

		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> unit = TestDialogs.find(scalebar.getSettingsPanel(), JComboBox.class,
					c -> c.isEditable() && "km".equals(c.getItemAt(4)));
			assertEquals("km", unit.getSelectedItem());
		});
		Group saved = new Group("scalebar");
		scalebar.saveStyle(saved);
		assertEquals("25", saved.getParamValue("segments"));
	}

	/** The scale bar among the model's overlays. */
	private static ScalebarOverlay scalebar(ViaTestSetup s) {
		return s.model.getOverlays().stream().filter(o -> o instanceof ScalebarOverlay)
				.map(o -> (ScalebarOverlay) o).findFirst().orElseThrow();
	}

	/**
	 * Types the text into the editable box of the settings that offers the item at the index, and
	 * confirms it as Enter does.
	 */
	private static void type(ScalebarOverlay scalebar, int index, String item, String text) throws Exception {
		// Runs on the event thread; invokeAndWait returns only after the typed text has been
		// confirmed.
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> box = TestDialogs.find(scalebar.getSettingsPanel(), JComboBox.class,
					c -> c.isEditable() && item.equals(c.getItemAt(index)));
			// The editor component of the editable box is used as a text field, where the text is
			// typed and confirmed.
			JTextField field = (JTextField) box.getEditor().getEditorComponent();
			field.setText(text);
			field.postActionEvent();
		});
	}
}

package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.app.preferences.Preferences.KnownCrs;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CrsComboBoxTest {

	/**
	 * A box showing a system that is not among the known ones (as the XY setup shows a layer's
	 * target system) keeps "other…" as its last entry when a system is added in Options.
	 */
	@Test
	void otherStaysLastAfterAnUnknownSystemIsShownAndASystemIsAdded() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// An array, so the lambda can hand back the box built on the event thread.
		CrsComboBox[] box = new CrsComboBox[1];
		SwingUtilities.invokeAndWait(() -> {
			box[0] = new CrsComboBox(s.model, true);
			box[0].setCrs(new KnownCrs("LV95", "EPSG:2056"));
		});
		assertEquals("LV95", String.valueOf(box[0].getCrs()));

		SwingUtilities.invokeAndWait(() -> s.model.getPreferences().addCrsToKnown("GK3", "EPSG:31467"));
		// Adding a system refills the list. "other…" must still be the last entry after that.
		assertEquals("other…", String.valueOf(box[0].getItemAt(box[0].getItemCount() - 1)));
	}
}

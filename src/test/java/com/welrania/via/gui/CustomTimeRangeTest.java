package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.via.TestDialogs;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaTimeModelImpl;
import com.welrania.via.ViaWindow;

import javax.swing.JFormattedTextField;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CustomTimeRangeTest {

	/**
	 * Time > Set Custom Time Range: a field left empty keeps the data's bound, and a bound set
	 * before is kept when only the other one is typed.
	 */
	@Test
	void typedBoundIsSetAndTheOtherKept() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaTimeModelImpl time = (ViaTimeModelImpl) s.model.timeModel();
		// Data bounds of 0 to 7200 seconds, two hours.
		time.setMinTime(0);
		time.setMaxTime(7200);
		ViaWindow window = TestWindow.open(s);
		try {
			setRange(window, "Custom End", "01:00:00");
			// "01:00:00" is 3600 seconds.
			ViaTestSteps.await(() -> time.getCustomMaxTime() == 3600);
			// NaN means no custom bound is set.
			assertTrue(Float.isNaN(time.getCustomMinTime()));
			assertEquals(0, time.getMinTime());

			setRange(window, "Custom Start", "00:10:00");
			// "00:10:00" is 600 seconds.
			ViaTestSteps.await(() -> time.getCustomMinTime() == 600);
			assertEquals(3600, time.getCustomMaxTime());
		} finally {
			TestWindow.dispose(window);
		}
	}

	/** Opens the dialog from the Time menu, types the time into one field and presses OK. */
	private static void setRange(ViaWindow window, String field, String text) throws Exception {
		// Menu 1 is the Time menu.
		JMenu timeMenu = window.getJMenuBar().getMenu(1);
		JMenuItem item = TestDialogs.find(timeMenu.getPopupMenu(), JMenuItem.class,
				i -> i.getText().startsWith("Set Custom Time Range"));
		// invokeLater, as the dialog is modal and would block until closed.
		SwingUtilities.invokeLater(item::doClick);
		CustomTimeRangeDialog dialog = TestDialogs.showing(CustomTimeRangeDialog.class);
		JFormattedTextField input = TestDialogs.find(dialog, JFormattedTextField.class,
				f -> f.getToolTipText().startsWith(field));
		// typed and left, as the field commits its text when it loses the focus
		SwingUtilities.invokeAndWait(() -> {
			input.setText(text);
			try {
				input.commitEdit();
			} catch (java.text.ParseException e) {
				throw new AssertionError(e);
			}
		});
		TestDialogs.click(dialog, "OK");
		ViaTestSteps.await(() -> !dialog.isShowing());
	}

	/** Emptying the field of a bound set before clears it, and the data's bound is used again. */
	@Test
	void emptiedFieldClearsTheBound() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaTimeModelImpl time = (ViaTimeModelImpl) s.model.timeModel();
		time.setMinTime(0);
		time.setMaxTime(7200);
		ViaWindow window = TestWindow.open(s);
		try {
			setRange(window, "Custom End", "01:00:00");
			ViaTestSteps.await(() -> time.getCustomMaxTime() == 3600);

			setRange(window, "Custom End", "");
			// Max time back at 7200 means the data's bound is used again.
			ViaTestSteps.await(() -> time.getMaxTime() == 7200);
			assertTrue(Float.isNaN(time.getCustomMaxTime()));
		} finally {
			TestWindow.dispose(window);
		}
	}
}

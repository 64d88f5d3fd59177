package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.TestDialogs;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTimeModel;
import com.welrania.via.ViaWindow;

import java.awt.Component;

import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CustomTimeRangeDialogTest {

	/** Time > Set Custom Time Range… of the main window, confirmed with OK after the edit. */
	private static void setCustomTimeRange(ViaWindow window, String start) throws Exception {
		SwingUtilities.invokeLater(() -> {
			for (Component c : SwingUtils.findMenu(window.getJMenuBar(), "Time").getMenuComponents()) {
				if (c instanceof JMenuItem && "Set Custom Time Range…".equals(((JMenuItem) c).getText())) {
					((JMenuItem) c).doClick();
				}
			}
		});
		CustomTimeRangeDialog dialog = TestDialogs.showing(CustomTimeRangeDialog.class);
		if (start != null) {
			// typed in, and taken when the field loses the focus
			JFormattedTextField field = TestDialogs.find(dialog, JFormattedTextField.class,
					f -> f.getToolTipText().startsWith("Custom Start Time"));
			SwingUtilities.invokeAndWait(() -> {
				field.setText(start);
				try {
					field.commitEdit();
				} catch (java.text.ParseException e) {
					throw new AssertionError(e);
				}
			});
		}
		TestDialogs.click(dialog, "OK");
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void aStartTimeAloneIsSetAndKeptWhenTheDialogIsConfirmedAgain() throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		ViaWindow window = TestWindow.open(s);
		try {
			ViaTimeModel time = s.model.timeModel();
			setCustomTimeRange(window, "01:00:00");
			assertEquals(3600f, time.getCustomMinTime());
			assertEquals(Float.NaN, time.getCustomMaxTime());

			setCustomTimeRange(window, null);
			assertEquals(3600f, time.getCustomMinTime());
			assertEquals(Float.NaN, time.getCustomMaxTime());
		} finally {
			TestWindow.dispose(window);
		}
	}
}

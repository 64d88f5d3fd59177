package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.event.ActionEvent;
import java.nio.charset.Charset;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class EncodingComboBoxTest {

	/**
	 * The arrow keys of the closed box (the actions FlatLaf binds them to) step over the separator
	 * below the common charsets, down and back up.
	 */
	@Test
	void arrowKeysStepOverTheSeparator() throws Exception {
		int[] selected = new int[3];
		SwingUtilities.invokeAndWait(() -> {
			EncodingComboBox box = new EncodingComboBox(null);
			JFrame frame = new JFrame();
			frame.add(box);
			frame.pack();
			frame.setVisible(true);
			try {
				selected[0] = box.getItemCount() - Charset.availableCharsets().size() - 1;
				box.setSelectedIndex(selected[0] - 1);
				press(box, "selectNext2");
				selected[1] = box.getSelectedIndex();
				press(box, "selectPrevious2");
				selected[2] = box.getSelectedIndex();
			} finally {
				frame.dispose();
			}
		});
		int separator = selected[0];
		assertArrayEquals(new int[] { separator, separator + 1, separator - 1 }, selected);
	}

	private static void press(EncodingComboBox box, String action) {
		box.getActionMap().get(action).actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, action));
	}
}

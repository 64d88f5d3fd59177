/*
 * Checks two SwingUtils helpers: moveRows takes the given rows out and puts them back as one block
 * in front of the drop row, returning the block's new first index, and getLines splits a text
 * area's text into trimmed lines.
 */
package com.welrania.utils.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class SwingUtilsTest {

	private static String order(DefaultTableModel model) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < model.getRowCount(); i++) {
			s.append(model.getValueAt(i, 0));
		}
		return s.toString();
	}

	private static DefaultTableModel rows(String names) {
		DefaultTableModel model = new DefaultTableModel(0, 1);
		for (char c : names.toCharArray()) {
			model.addRow(new Object[] { String.valueOf(c) });
		}
		return model;
	}

	@Test
	void draggedRowsMoveAsOneBlockInFrontOfTheDropRow() {
		DefaultTableModel model = rows("abcde");
		// rows from above and below the drop row
		assertEquals(1, SwingUtils.moveRows(model, new int[] { 0, 3 }, 2));
		assertEquals("badce", order(model));

		model = rows("abcde");
		// A drop row one past the last appends the block, giving c d e a b, with a now at index 3.
		assertEquals(3, SwingUtils.moveRows(model, new int[] { 0, 1 }, 5));
		assertEquals("cdeab", order(model));

		model = rows("abcde");
		assertEquals(0, SwingUtils.moveRows(model, new int[] { 2, 4 }, 0));
		assertEquals("ceabd", order(model));
	}

	@Test
	void linesAreTrimmedAndEmptyOnesKept() {
		// CR LF counts as one break, and the empty middle line stays as an empty string.
		List<String> lines = SwingUtils.getLines(new JTextArea(" a \r\n\nb"));
		assertEquals(List.of("a", "", "b"), lines);
	}
}

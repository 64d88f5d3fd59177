/*
 * Checks table clipboard support. Copy writes the selected rows as lines of tab-separated cell
 * text. Paste writes clipboard lines into the editable cells, starting at the selected row; it
 * passes each value through an optional modifier and calls an optional row adder when the lines
 * run past the last row.
 */
package com.welrania.utils.swing.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class CopyPasteEnablerTest {

	@Test
	void copyPutsTheSelectedRowsAsTabSeparatedLines() throws Exception {
		CustomTableModel model = new CustomTableModel(0, 3);
		model.addRow(new Object[] { "a", 1.5, null });
		model.addRow(new Object[] { "b", 2, "x\ty" });
		model.addRow(new Object[] { "c", 3, "z" });
		JTable table = new JTable(model);
		// Enabling the table gives it a popup menu.
		CopyPasteEnabler.enable(table, true, false);
		assertNotNull(table.getComponentPopupMenu());

		table.setRowSelectionInterval(0, 1);
		Clipboard clipboard = new Clipboard("test");
		CopyPasteEnabler.copy(table, clipboard);
		// A null cell becomes empty text, and the tab inside a cell becomes a space so that it
		// cannot split the cell. Numbers appear as their text, and every row, the last too, ends
		// with a line break.
		assertEquals("a\t1.5\t\nb\t2\tx y\n", clipboard.getData(DataFlavor.stringFlavor));
	}

	@Test
	void pasteFillsEditableCellsFromTheSelectedRowAndAddsRowsAsNeeded() {
		// Only the first column is editable, so the second column keeps its text whatever the
		// clipboard holds.
		CustomTableModel model = new CustomTableModel(0, 2).editableColumns(true, false);
		model.addRow(new Object[] { 0.0, "keep" });
		model.addRow(new Object[] { 0.0, "keep" });
		JTable table = new JTable(model);
		table.setRowSelectionInterval(1, 1);
		Clipboard clipboard = new Clipboard("test");
		clipboard.setContents(new StringSelection("1.5\tno\nabc\n7\n"), null);

		// the modifier takes numbers only, as the numeric mapping editors do
		CopyPasteEnabler.PasteModifier numbers = (row, col, value) -> {
			try {
				return Double.valueOf((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		};
		// Pasting starts at row 1: that row gets 1.5 and keeps keep, and rows 2 and 3 exist only
		// once the adder makes them. The modifier turns abc into null, which leaves row 2 at the
		// adder's 0.0, while 7 becomes 7.0; the trailing line break adds no fifth row.
		CopyPasteEnabler.paste(table, clipboard, numbers, () -> model.addRow(new Object[] { 0.0, "new" }));

		assertEquals(4, model.getRowCount());
		assertEquals(0.0, model.getValueAt(0, 0));
		assertEquals(1.5, model.getValueAt(1, 0));
		assertEquals("keep", model.getValueAt(1, 1));
		assertEquals(0.0, model.getValueAt(2, 0));
		assertEquals(7.0, model.getValueAt(3, 0));

		// without a row adder, lines past the last row are dropped
		clipboard.setContents(new StringSelection("1\n2\n3\n4\n5"), null);
		table.setRowSelectionInterval(2, 2);
		CopyPasteEnabler.paste(table, clipboard, null, null);
		assertEquals(4, model.getRowCount());
		assertEquals("1", model.getValueAt(2, 0));
		assertEquals("2", model.getValueAt(3, 0));
	}
}

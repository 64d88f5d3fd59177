package com.welrania.utils.swing.tables;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lets the user copy the selected cells of a table to the clipboard and paste cells from it, as
 * text with tab-separated columns and one line per row (the form spreadsheets use). Both are
 * offered with the platform's shortcuts and in a popup menu of the table.
 */
public final class CopyPasteEnabler {

	private static final Logger log = LogManager.getLogger(CopyPasteEnabler.class);

	/**
	 * Prepares pasted values for their cells.
	 */
	public interface PasteModifier {
		/**
		 * @return the value to put into the cell at row/col, or <code>null</code> to leave that cell
		 *         unchanged; may be <code>newValue</code> itself
		 */
		Object modifyValue(int row, int col, Object newValue);
	}

	private CopyPasteEnabler() {
	}

	public static void enable(final JTable table, final boolean copy, final boolean paste) {
		enable(table, copy, paste, null, null);
	}

	/**
	 * @param modifier prepares each pasted text for its cell; without one the text goes into the
	 *        cell as it is
	 * @param rowAdder appends a row to the table's model when a paste goes past the last row;
	 *        without one such lines are dropped
	 */
	public static void enable(final JTable table, final boolean copy, final boolean paste, final PasteModifier modifier,
			final Runnable rowAdder) {
		if (!copy && !paste) {
			return;
		}
		// A popup menu the table already has gets the items added; it is not replaced.
		JPopupMenu menu = table.getComponentPopupMenu();
		if (menu == null) {
			menu = new JPopupMenu();
			table.setComponentPopupMenu(menu);
		}
		// The toolkit cannot give its shortcut mask in a headless environment, so Ctrl is used
		// there.
		int mask = GraphicsEnvironment.isHeadless() ? KeyEvent.CTRL_DOWN_MASK
				: Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		if (copy) {
			Action copyAction = new AbstractAction("Copy") {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					copy(table, Toolkit.getDefaultToolkit().getSystemClipboard());
				}
			};
			install(table, menu, copyAction, KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), "copy");
		}
		if (paste) {
			Action pasteAction = new AbstractAction("Paste") {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					paste(table, Toolkit.getDefaultToolkit().getSystemClipboard(), modifier, rowAdder);
				}
			};
			install(table, menu, pasteAction, KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), "paste");
		}
	}

	private static void install(JTable table, JPopupMenu menu, Action action, KeyStroke key, String name) {
		action.putValue(Action.ACCELERATOR_KEY, key);
		// Bound under WHEN_FOCUSED, so the keys act only while the table itself has the focus.
		table.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
		table.getActionMap().put(name, action);
		menu.add(action);
	}

	/**
	 * Puts the selected cells onto the clipboard: the selected columns of the selected rows, or
	 * all columns if whole rows are selected, in the order the table shows them.
	 */
	static void copy(final JTable table, final Clipboard clipboard) {
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			return;
		}
		// Without column selection whole rows are selected, so every column is copied.
		int[] cols = table.getColumnSelectionAllowed() ? table.getSelectedColumns() : allColumns(table);
		StringBuilder text = new StringBuilder();
		for (int r : rows) {
			for (int i = 0; i < cols.length; i++) {
				if (i > 0) {
					text.append('\t');
				}
				// View indices: columns come in the order they are shown and rows in sorted order.
				Object value = table.getValueAt(r, cols[i]);
				if (value != null) {
					// Tabs and line breaks inside a value become spaces so that pasting it back
					// keeps the cell grid; null gives an empty cell.
					text.append(value.toString().replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
				}
			}
			// Every row ends with a line break, e.g. two rows of two cells give "a\tb\nc\td\n".
			text.append('\n');
		}
		StringSelection selection = new StringSelection(text.toString());
		clipboard.setContents(selection, selection);
	}

	private static int[] allColumns(JTable table) {
		int[] cols = new int[table.getColumnCount()];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = i;
		}
		return cols;
	}

	/**
	 * Writes the clipboard's text into the table, starting at the first selected cell (the first
	 * cell if none is selected). Cells that are not editable, lie right of the last column, or
	 * that the modifier refuses stay unchanged.
	 */
	static void paste(final JTable table, final Clipboard clipboard, final PasteModifier modifier, final Runnable rowAdder) {
		String text;
		try {
			if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				return;
			}
			text = (String) clipboard.getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			log.warn("Could not read the clipboard.", e);
			return;
		}
		// The open editor's text is dropped first, so that it is not written over a pasted cell
		// when editing ends.
		if (table.isEditing()) {
			table.getCellEditor().cancelCellEditing();
		}
		// With no selected row getSelectedRow gives -1, so pasting starts at row 0.
		int startRow = Math.max(table.getSelectedRow(), 0);
		int startCol = table.getColumnSelectionAllowed() ? Math.max(table.getSelectedColumn(), 0) : 0;
		String[] lines = text.split("\\r?\\n|\\r");
		int lineCount = lines.length;
		// a trailing line break ends the last row; it starts no empty row
		while (lineCount > 0 && lines[lineCount - 1].isEmpty()) {
			lineCount--;
		}
		for (int i = 0; i < lineCount; i++) {
			int row = startRow + i;
			// The row adder runs once for each line past the end; if it adds no row, pasting
			// stops.
			if (row >= table.getRowCount()) {
				if (rowAdder == null) {
					break;
				}
				int before = table.getRowCount();
				rowAdder.run();
				if (table.getRowCount() <= before) {
					break;
				}
			}
			// Limit -1 keeps trailing empty cells: "a\t\t" gives three cells, the last two set to
			// empty text.
			String[] cells = lines[i].split("\t", -1);
			for (int j = 0; j < cells.length; j++) {
				int col = startCol + j;
				if (col >= table.getColumnCount() || !table.isCellEditable(row, col)) {
					continue;
				}
				// The modifier gets model indices, setValueAt view indices; they differ once rows
				// are sorted or columns moved.
				int modelRow = table.convertRowIndexToModel(row);
				int modelCol = table.convertColumnIndexToModel(col);
				Object value = modifier == null ? cells[j] : modifier.modifyValue(modelRow, modelCol, cells[j]);
				if (value != null) {
					table.setValueAt(value, row, col);
				}
			}
		}
	}
}

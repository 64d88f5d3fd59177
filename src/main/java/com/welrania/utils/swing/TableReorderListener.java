package com.welrania.utils.swing;

import javax.swing.JTable;

/**
 * Learns of rows the user moved by dragging them (see {@link SwingUtils#makeRowsDraggable}).
 */
public interface TableReorderListener {

	/**
	 * @param rows the model indices the moved rows had before the move, ascending
	 * @param toIndex the index the first moved row has now
	 * @param source the table whose rows were moved
	 */
	void tableEntriesReordered(int[] rows, int toIndex, JTable source);
}

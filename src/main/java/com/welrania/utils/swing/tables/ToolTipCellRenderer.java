package com.welrania.utils.swing.tables;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell's text, with the whole text as tool tip for values too long for the column.
 */
public class ToolTipCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String text = value == null ? null : value.toString();
		((JComponent) c).setToolTipText(text == null || text.isEmpty() ? null : text);
		return c;
	}
}

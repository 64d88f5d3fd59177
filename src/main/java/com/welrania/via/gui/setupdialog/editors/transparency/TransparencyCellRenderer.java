/*
 * Renders table cells holding transparency values with one shared TransparencyField that serves
 * every cell: each call sets the field's value and returns the same instance.
 */
package com.welrania.via.gui.setupdialog.editors.transparency;

import com.welrania.utils.swing.colors.TransparencyField;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class TransparencyCellRenderer implements TableCellRenderer {

	TransparencyField component = new TransparencyField();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if(value instanceof Double) {
			component.setValue((Double)value);
		} else if(value instanceof Float) {
			component.setValue(((Float)value).doubleValue());
		} else {
			// Any value that is neither Double nor Float, null included, renders as 0.0.
			component.setValue(0.0);
		}
		return component;
	}

	public TransparencyCellRenderer() {
		component.hideTextFieldBorder();
	}

}

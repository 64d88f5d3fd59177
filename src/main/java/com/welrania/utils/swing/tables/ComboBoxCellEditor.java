package com.welrania.utils.swing.tables;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Edits a cell by choosing one of the given values from a combo box.
 */
public class ComboBoxCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	public ComboBoxCellEditor(final Object[] values) {
		// The box lists the values in the given order; editing starts with the cell's value
		// selected.
		super(new JComboBox<>(values));
	}
}

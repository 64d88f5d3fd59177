package com.welrania.via.gui.setupdialog.editors.transparency;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellEditor;

/**
 * Edits a transparency cell, a percentage from 0 (opaque) to 100 (invisible), with a spinner. The
 * edited value is always a Double, which the transparency editors read back.
 */
class TransparencyCellEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Double bounds and step keep the value a Double, and the spinner holds typed and stepped
	 * values within 0 to 100.
	 */
	private final SpinnerNumberModel model = new SpinnerNumberModel(0.0, 0.0, 100.0, 1.0);
	private final JSpinner spinner = new JSpinner(model);

	@Override
	public Object getCellEditorValue() {
		return ((Number) spinner.getValue()).doubleValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// Values outside 0 to 100, and anything that is not a number, start at the nearer end or 0.
		double v = value instanceof Number ? ((Number) value).doubleValue() : 0.0;
		spinner.setValue(Math.max(0.0, Math.min(100.0, v)));
		return spinner;
	}

	@Override
	public boolean stopCellEditing() {
		try {
			// Text still being typed is committed first, so getCellEditorValue reads it instead of
			// the previous value.
			spinner.commitEdit();
		} catch (java.text.ParseException e) {
			// the text typed is no number: the last valid value stays
		}
		return super.stopCellEditing();
	}
}

package com.welrania.via.gui.setupdialog.editors.slider;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits an integer table cell with a slider; the edited value is an Integer.
 */
class SliderEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * One slider serves every edited cell, so a cell with no number opens at whatever the previous
	 * edit left.
	 */
	private final JSlider slider;

	/**
	 * The arguments are those of {@link JSlider#JSlider(int, int, int, int)}.
	 */
	SliderEditor(int orientation, int min, int max, int value) {
		slider = new JSlider(orientation, min, max, value);
	}

	@Override
	public Object getCellEditorValue() {
		// Always an Integer, whatever Number type the cell held before editing.
		return slider.getValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// A cell that holds no number keeps the slider where it is.
		if (value instanceof Number) {
			// intValue truncates, so a cell holding 2.7 opens at 2 and is stored back as 2; values
			// outside min..max are clamped by the slider.
			slider.setValue(((Number) value).intValue());
		}
		return slider;
	}
}

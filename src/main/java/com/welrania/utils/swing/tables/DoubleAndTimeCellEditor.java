package com.welrania.utils.swing.tables;

import com.welrania.utils.data.Time;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Edits a number cell, accepting a decimal number or a time of day (e.g. "07:30" or
 * "07:30:00", stored as seconds). Editing cannot end while the text is neither.
 */
public class DoubleAndTimeCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	private final Border normalBorder;
	/**
	 * Null until stopCellEditing accepts the text.
	 */
	private Double value = null;

	public DoubleAndTimeCellEditor() {
		super(new JTextField());
		JTextField field = (JTextField) getComponent();
		field.setHorizontalAlignment(JTextField.RIGHT);
		this.normalBorder = BorderFactory.createLineBorder(Color.BLACK);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = null;
		JTextField field = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// Restores the black border after an earlier refused edit turned it red.
		field.setBorder(this.normalBorder);
		return field;
	}

	@Override
	public boolean stopCellEditing() {
		Double parsed = parse(((JTextField) getComponent()).getText());
		if (parsed == null) {
			((JTextField) getComponent()).setBorder(BorderFactory.createLineBorder(Color.RED));
			// Refused: the editor stays open and the table keeps the old value.
			return false;
		}
		// Set before stopping, since the table reads getCellEditorValue while editing stops.
		this.value = parsed;
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		return this.value;
	}

	/**
	 * @return the number or time of day the text gives, in seconds for a time, or
	 *         <code>null</code> if it gives neither
	 */
	static Double parse(final String text) {
		String t = text.trim();
		if (t.isEmpty()) {
			return null;
		}
		try {
			// Double.valueOf also takes forms like "1e3", "NaN" and "Infinity".
			return Double.valueOf(t);
		} catch (NumberFormatException e) {
			// not a number: maybe a time
		}
		if (t.indexOf(':') < 0) {
			return null;
		}
		// Any runtime exception of the time parser counts as no time.
		try {
			return Time.parseTime(t).doubleValue();
		} catch (RuntimeException e) {
			return null;
		}
	}
}

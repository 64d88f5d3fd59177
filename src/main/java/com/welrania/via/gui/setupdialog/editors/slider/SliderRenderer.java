package com.welrania.via.gui.setupdialog.editors.slider;

import java.awt.Component;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows an integer table cell as a slider, matching {@link SliderEditor}.
 */
class SliderRenderer implements TableCellRenderer {

	/**
	 * One slider paints every cell, so whatever each call sets carries over to the next cell
	 * painted.
	 */
	private final JSlider slider;

	/**
	 * The arguments are those of {@link JSlider#JSlider(int, int, int, int)}; the value is shown
	 * for cells that hold no number.
	 */
	SliderRenderer(int orientation, int min, int max, int value) {
		slider = new JSlider(orientation, min, max, value);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		if (value instanceof Number) {
			// A cell with no number shows the value the previous painted cell left; out-of-range
			// numbers are clamped to min..max.
			slider.setValue(((Number) value).intValue());
		}
		// Set on every call, or a selected row's background would carry over to the rows painted
		// after it.
		slider.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return slider;
	}
}

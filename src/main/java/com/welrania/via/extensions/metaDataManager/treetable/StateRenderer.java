/*
 * Table cell renderer that shows a State value as a centred tristate check box and any other
 * value, null included, as an empty panel. One check box and one panel are reused for every cell,
 * so each call resets colors and state before returning the component.
 */
package com.welrania.via.extensions.metaDataManager.treetable;

import com.welrania.utils.swing.TristateCheckBox;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a {@link State} as a tristate check box; the counterpart of {@link StateEditor}.
 */
public class StateRenderer implements TableCellRenderer {
	private final TristateCheckBox checkBox = new TristateCheckBox("");
	private final JPanel panel = new JPanel();

	public StateRenderer() {
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBorderPainted(false);
		panel.setBorder(null);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		if (!(value instanceof State)) {
			setColors(table, panel, isSelected);
			return panel;
		}
		setColors(table, checkBox, isSelected);
		// CHECKED and INTERMEDIATE map to CHECKED and PARTIAL; every other State shows UNCHECKED.
		if (value == State.CHECKED) {
			checkBox.setState(TristateCheckBox.State.CHECKED);
		} else if (value == State.INTERMEDIATE) {
			checkBox.setState(TristateCheckBox.State.PARTIAL);
		} else {
			checkBox.setState(TristateCheckBox.State.UNCHECKED);
		}
		return checkBox;
	}

	/**
	 * Selected rows take the table's selection colors, others its normal colors, so reused
	 * components never keep a previous cell's colors.
	 */
	private void setColors(JTable table, JComponent component, boolean isSelected) {
		if (isSelected) {
			component.setForeground(table.getSelectionForeground());
			component.setBackground(table.getSelectionBackground());
		} else {
			component.setForeground(table.getForeground());
			component.setBackground(table.getBackground());
		}
	}
}

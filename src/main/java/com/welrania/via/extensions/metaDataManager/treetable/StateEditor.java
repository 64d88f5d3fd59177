/*
 * Edits State cells with a tristate check box. getTableCellEditorComponent maps the cell's State
 * onto the box, and getCellEditorValue maps the box's state back when editing stops. Cells without
 * a State get an empty panel instead, colored like the table.
 */
package com.welrania.via.extensions.metaDataManager.treetable;

import com.welrania.utils.swing.TristateCheckBox;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class StateEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;
	private final TristateCheckBox checkBox;
	private final JPanel panel = new JPanel();
	
	public StateEditor() {
		super(new TristateCheckBox(""));
		// The box handed to the superclass is the one edited, so it is fetched back rather than a
		// second one being created.
		checkBox = (TristateCheckBox)getComponent();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBorderPainted(false);
		panel.setBorder(null);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table,
			Object value, boolean isSelected, int row, int column) {
		// Non-State values, null included, show a blank panel so no box appears in the cell.
		if (!(value instanceof State)) {
			setColors(table, panel, isSelected);
			return panel;
		}
		setColors(table, checkBox, isSelected);
		if (value == State.CHECKED) {
			checkBox.setState(TristateCheckBox.State.CHECKED);
		} else if (value == State.INTERMEDIATE) {
			checkBox.setState(TristateCheckBox.State.PARTIAL);
		} else if (value == State.UNCHECKED) {
			checkBox.setState(TristateCheckBox.State.UNCHECKED);
		}
		return checkBox;
	}

	@Override
	public Object getCellEditorValue() {
		TristateCheckBox.State state = checkBox.getState();
		if (state == TristateCheckBox.State.CHECKED) {
			return State.CHECKED;
		}
		if (state == TristateCheckBox.State.UNCHECKED) {
			return State.UNCHECKED;
		}
		// a partial check box is reported as unchecked
		if (state == TristateCheckBox.State.PARTIAL) {
			return State.UNCHECKED;
		}
		// Reached only when the box's state matches none of the three.
		return null;
	}
	
	/**
	 * Uses the table's selection colors for a selected row and its normal colors otherwise, so the
	 * editor matches the row it covers.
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

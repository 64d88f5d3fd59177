package com.welrania.utils.swing.tables;

import com.welrania.utils.swing.JIconButton;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Lets the user click a cell holding an {@link Action}, shown as a button with an icon: the
 * click performs the action. The cell's value stays as it is.
 */
public class IconButtonEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;

	private final JIconButton button;
	private Object value = null;

	public IconButtonEditor(final Icon icon) {
		this.button = new JIconButton(icon);
		this.button.setOpaque(true);
		this.button.addActionListener(e -> {
			// Read first: stopping writes the value back into the cell and ends this edit, after
			// which a new edit may replace the field.
			Object cellValue = this.value;
			// the action may change the table: leave the cell first
			stopCellEditing();
			// Other values only end the edit.
			if (cellValue instanceof Action) {
				((Action) cellValue).actionPerformed(new ActionEvent(this.button, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		this.button.setBackground(table.getSelectionBackground());
		return this.button;
	}

	@Override
	public Object getCellEditorValue() {
		// Returned unchanged, so stopping writes the same object back.
		return this.value;
	}
}

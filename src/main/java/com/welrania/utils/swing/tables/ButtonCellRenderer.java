package com.welrania.utils.swing.tables;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer and editor for cells holding components, usually buttons: the cell shows the
 * component, and as editor it lets the user click it. Install the same instance as renderer and
 * editor of the column.
 */
public class ButtonCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
	private static final long serialVersionUID = 1L;

	private final JLabel empty = new JLabel();
	private Object editedValue = null;
	// ends editing once the button did its job
	private final ActionListener stopper = e -> SwingUtilities.invokeLater(this::stopCellEditing);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return prepare(table, value, isSelected);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.editedValue = value;
		if (value instanceof AbstractButton) {
			AbstractButton button = (AbstractButton) value;
			// The same lambda instance each time, so every button gets the stopper once, however
			// often it is edited.
			if (!Arrays.asList(button.getActionListeners()).contains(this.stopper)) {
				button.addActionListener(this.stopper);
			}
		}
		// The edited cell is always drawn as selected.
		return prepare(table, value, true);
	}

	private Component prepare(JTable table, Object value, boolean isSelected) {
		// Values that are not components show as an empty label.
		JComponent c = value instanceof JComponent ? (JComponent) value : this.empty;
		// The cell's own component is recoloured in place.
		c.setOpaque(true);
		c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		c.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return c;
	}

	@Override
	public Object getCellEditorValue() {
		// The component itself, so the table model gets back what it held.
		return this.editedValue;
	}
}

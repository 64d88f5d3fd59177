package com.welrania.utils.swing.tables;

import com.welrania.utils.swing.JIconButton;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell (usually holding an {@link javax.swing.Action}) as a button with an icon; see
 * {@link IconButtonEditor} for clicking it.
 */
public class IconButtonRenderer implements TableCellRenderer {

	/**
	 * One button paints every cell using this renderer.
	 */
	private final JIconButton button;

	public IconButtonRenderer(final Icon icon) {
		this.button = new JIconButton(icon);
		this.button.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		this.button.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// Any non-null value enables the button, whether it is an Action or not; null disables it.
		this.button.setEnabled(value != null);
		return this.button;
	}
}

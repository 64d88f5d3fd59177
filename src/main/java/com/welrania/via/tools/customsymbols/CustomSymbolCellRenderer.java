package com.welrania.via.tools.customsymbols;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link CustomSymbol} by its name, with its image scaled down to the row height in front
 * of it. Symbols without an image show the name only.
 */
class CustomSymbolCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The same component paints every cell, so the icon from the previous cell is cleared
		// before a cell without an image is shown.
		setIcon(null);
		if (value instanceof CustomSymbol) {
			CustomSymbol symbol = (CustomSymbol) value;
			setText(symbol.getName());
			BufferedImage image = symbol.getImage();
			if (image != null) {
				// Two pixels less than the row height and never below 1; a 64 by 32 image in an 18
				// px row is shown 16 by 8.
				int size = Math.max(1, table.getRowHeight(row) - 2);
				// keep the aspect ratio: the longer side gets the row height
				int w = image.getWidth() >= image.getHeight() ? size : Math.max(1, size * image.getWidth() / image.getHeight());
				int h = image.getWidth() >= image.getHeight() ? Math.max(1, size * image.getHeight() / image.getWidth()) : size;
				setIcon(new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
			}
		}
		return this;
	}
}

/*
 * Paints a colour cell as a swatch inside a small border, over the table's normal or selection
 * background. One component serves every cell. The render call stores the colour, background and
 * tool tip, and the paint that follows uses them.
 */
package com.welrania.utils.swing.tables;

import com.welrania.utils.swing.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a {@link Color} cell as a swatch of the colour, over a checkerboard where the colour is
 * transparent.
 */
public class ColorCellRenderer extends JComponent implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	private Color color = null;
	private Color background = Color.WHITE;

	public ColorCellRenderer() {
		setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Values that are not colours get no swatch and no tool tip, only the background.
		this.color = value instanceof Color ? (Color) value : null;
		this.background = isSelected ? table.getSelectionBackground() : table.getBackground();
		setToolTipText(this.color == null ? null
				: String.format("RGB %d, %d, %d, alpha %d", this.color.getRed(), this.color.getGreen(),
						this.color.getBlue(), this.color.getAlpha()));
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(this.background);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (this.color == null) {
			return;
		}
		int x = getInsets().left;
		int y = getInsets().top;
		// For a 60 by 20 pixel cell with this border, the swatch starts at (3, 2) and is 54 by 16
		// pixels.
		int w = getWidth() - getInsets().left - getInsets().right;
		int h = getHeight() - getInsets().top - getInsets().bottom;
		Colors.paintSwatch(g, this.color, x, y, w, h);
	}
}

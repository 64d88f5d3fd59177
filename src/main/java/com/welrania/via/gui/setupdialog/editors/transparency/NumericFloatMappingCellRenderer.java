/*
 * List cell renderer that draws a NumericFloatMapping as a horizontal strip sampled across the
 * mapping's value range, and passes any other value to a DefaultListCellRenderer.
 * getListCellRendererComponent stores the mapping and sets selection colors, and paintComponent
 * then draws from that stored mapping. Painting therefore depends on the renderer call made just
 * before it.
 */
package com.welrania.via.gui.setupdialog.editors.transparency;

import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class NumericFloatMappingCellRenderer extends JLabel implements ListCellRenderer {
	private static final long serialVersionUID = 1L;

	private NumericFloatMapping mapping = null;
	private DefaultListCellRenderer delegate = new DefaultListCellRenderer();

	public NumericFloatMappingCellRenderer(int rgb) {
		// Fixed preferred size of 50 by 24; opaque so the filled background shows.
		setPreferredSize(new Dimension(50, 24));
		setOpaque(true);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
		boolean cellHasFocus) {
		if (value instanceof NumericFloatMapping) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			this.mapping = (NumericFloatMapping) value;
			return this;
		} else {
			// Clearing the mapping makes paintComponent take the delegate branch for values that
			// are not mappings.
			this.mapping = null;
			return this.delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (this.mapping == null) {
			this.delegate.paintComponents(g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		int w = getWidth();
		int h = getHeight();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, w, h);
		if (this.mapping != null) {
			double min = this.mapping.getMinValue();
			double max = this.mapping.getMaxValue();
			// One vertical line is drawn per pixel column, starting after a 3-pixel left margin,
			// with w-7 lines in all. For example, a width of 50 gives 43 lines at x = 3 to 45,
			// sampled at min + i*(max-min)/43.
			int steps = w - 7;
			final double stepsize = (max - min) / steps;
			for (int i = 0; i < steps; i++) {
				// The mapped value is truncated to an int and shifted left by 24 bits, into the
				// top byte of the int passed to ColorUtils.int2color.
				Color c = ColorUtils.int2color((int) this.mapping.getValue(min + i * stepsize) << 24);
				g2.setColor(c);
				// Each line runs from y = 3 down to h-5.
				g2.drawLine(3 + i, 3, 3 + i, h - 5);
			}
		}
	}
}

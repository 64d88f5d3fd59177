/*
 * Paints a Gradient list value as a horizontal colour ramp inside the border insets, framed in
 * grey, over the list's normal or selection background. getListCellRendererComponent only stores
 * the gradient and background and returns this same component, which paintComponent then draws;
 * any other value shows just the background.
 */
package com.welrania.utils.swing.gradients;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows a {@link Gradient} in a list or combo box as its colour ramp.
 */
public class GradientCellRenderer extends JComponent implements ListCellRenderer<Object> {
	private static final long serialVersionUID = 1L;

	private Gradient gradient = null;
	private Color background = Color.WHITE;

	public GradientCellRenderer() {
		setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));
		setPreferredSize(new Dimension(100, 18));
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		this.gradient = value instanceof Gradient ? (Gradient) value : null;
		this.background = isSelected ? list.getSelectionBackground() : list.getBackground();
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(this.background);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (this.gradient == null) {
			return;
		}
		int x = getInsets().left;
		int y = getInsets().top;
		int w = getWidth() - x - getInsets().right;
		int h = getHeight() - y - getInsets().bottom;
		if (w <= 1 || h <= 0) {
			return;
		}
		Color[] colors = this.gradient.getColors();
		double[] fr = this.gradient.getFractions();
		Graphics2D g2 = (Graphics2D) g.create();
		// LinearGradientPaint needs at least two colours, so a single colour fills the area flat.
		if (colors.length == 1) {
			g2.setColor(colors[0]);
		} else {
			float[] fractions = new float[fr.length];
			// The forward pass clamps each fraction to 0..1 and lifts a repeated or falling one
			// just above the previous; the backward pass caps the last at 1 and keeps each just
			// below the next, e.g. {0, 1, 1} becomes {0, 1, just above 1}, then {0, just below 1,
			// 1}.
			for (int i = 0; i < fr.length; i++) {
				// LinearGradientPaint needs strictly rising fractions
				float f = (float) Math.max(0, Math.min(1, fr[i]));
				fractions[i] = i > 0 && f <= fractions[i - 1] ? Math.nextUp(fractions[i - 1]) : f;
			}
			for (int i = fr.length - 1; i >= 0; i--) {
				float max = i == fr.length - 1 ? 1f : Math.nextDown(fractions[i + 1]);
				fractions[i] = Math.min(fractions[i], max);
			}
			g2.setPaint(new LinearGradientPaint(x, 0, x + w, 0, fractions, colors));
		}
		g2.fillRect(x, y, w, h);
		g2.setColor(Color.GRAY);
		g2.drawRect(x, y, w - 1, h - 1);
		g2.dispose();
	}
}

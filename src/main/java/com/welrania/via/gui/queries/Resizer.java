/*
 * Provides a thin horizontal grip strip that resizes a collapsible pane vertically when the user
 * drags it. The constructor fixes the strip at 5 pixels high and at least 50 wide, and registers
 * one inner listener for both mouse and motion events. On press the listener records the screen
 * point and the pane's current preferred height. Each drag adds the vertical screen offset to that
 * height, clamps the result to at least 50, and applies it as the pane's new preferred height.
 * Hovering darkens the background and shows a resize cursor, and painting draws a small dotted
 * grip in the centre.
 */
package com.welrania.via.gui.queries;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.jdesktop.swingx.JXCollapsiblePane;

public class Resizer extends JPanel {

	private final JXCollapsiblePane panel;

	private final Color bgColor;
	private final Color hoverBgColor;

	public Resizer(final JXCollapsiblePane panel) {
		this.panel = panel;
		setMinimumSize(new Dimension(50, 5));
		setMaximumSize(new Dimension(Short.MAX_VALUE, 5));
		// Captured once so mouseExited can restore the original background after the hover colour
		// has replaced it.
		bgColor = getBackground();
		hoverBgColor = bgColor.darker();

		final ResizerMouseListener ml = new ResizerMouseListener();
		addMouseListener(ml);
		addMouseMotionListener(ml);
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		// Both colours come from the current background, so the grip dots shift along with the
		// hover colour.
		final Color color1 = getBackground().darker();
		final Color color2 = getBackground().brighter();

		// Draws two rows, one pixel above and one below centre, each with three dark dots followed
		// by a light dot. For a 100x5 strip, posX=50 and posY=2, so dark dots land at x=47, 50, 53
		// and light dots at x=48, 51, 54 on rows 1 and 3.
		final int posX = getWidth() / 2;
		final int posY = getHeight() / 2;

		g.setColor(color1);
		g.fillRect(posX - 3, posY - 1, 1, 1);
		g.fillRect(posX, posY - 1, 1, 1);
		g.fillRect(posX + 3, posY - 1, 1, 1);
		g.fillRect(posX - 3, posY + 1, 1, 1);
		g.fillRect(posX, posY + 1, 1, 1);
		g.fillRect(posX + 3, posY + 1, 1, 1);
		g.setColor(color2);
		g.fillRect(posX - 2, posY - 1, 1, 1);
		g.fillRect(posX + 1, posY - 1, 1, 1);
		g.fillRect(posX + 4, posY - 1, 1, 1);
		g.fillRect(posX - 2, posY + 1, 1, 1);
		g.fillRect(posX + 1, posY + 1, 1, 1);
		g.fillRect(posX + 4, posY + 1, 1, 1);
	}

	private class ResizerMouseListener extends MouseAdapter {

		private double initialHeight = 0;
		private Point startPoint = null;

		@Override
		public void mouseEntered(final MouseEvent e) {
			setBackground(hoverBgColor);
			setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		}

		@Override
		public void mouseExited(final MouseEvent e) {
			setBackground(bgColor);
			setCursor(Cursor.getDefaultCursor());
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			super.mouseClicked(e);

			// Screen coordinates do not depend on where the strip sits, and its position can
			// change as the pane above it grows or shrinks.
			startPoint = e.getLocationOnScreen();
			initialHeight = panel.getPreferredSize().getHeight();
		}

		@Override
		public void mouseDragged(final MouseEvent e) {
			super.mouseDragged(e);

			final double delta = e.getLocationOnScreen().getY() - startPoint.getY();

			// With an initial height of 200, dragging up 30 pixels gives 170. With an initial
			// height of 60, the same drag gives 30, which the next check raises to 50.
			int newHeight = (int) (initialHeight + delta);

			if (newHeight < 50) {
				newHeight = 50;
			}

			// Keeps the current preferred width. revalidate makes the layout pick up the new
			// preferred height.
			panel.setPreferredSize(new Dimension((int) panel.getPreferredSize().getWidth(), newHeight));
			panel.revalidate();
		}
	}
}

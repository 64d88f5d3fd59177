package com.welrania.utils.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * An icon button with a small arrow at its right: a click on the arrow opens the menu, a click
 * on the icon acts like a normal button.
 */
public class JSplitIconButton extends JIconButton {
	private static final long serialVersionUID = 1L;
	/**
	 * Width in pixels of the arrow zone at the right. It is both the click area and the extra
	 * width ArrowIcon adds to the icon.
	 */
	private static final int ARROW_WIDTH = 9;

	private final JPopupMenu popup;
	private boolean arrowPressed = false;

	public JSplitIconButton(final Icon icon, final JMenu menu) {
		super(new ArrowIcon(icon));
		this.popup = menu.getPopupMenu();
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			// A press lands on the arrow if it falls in the last ARROW_WIDTH pixels inside the
			// right inset. For example, width 40 and right inset 2 give x >= 29. A disabled button
			// never opens the menu.
			arrowPressed = isEnabled() && e.getX() >= getWidth() - getInsets().right - ARROW_WIDTH;
			if (arrowPressed) {
				popup.show(this, 0, getHeight());
				// Consumed before super sees it, so the button model is never pressed by an arrow
				// click.
				e.consume();
				return;
			}
		} else if (arrowPressed && (e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_CLICKED)) {
			// the press opened the menu: the release must not trigger the button's action
			getModel().setArmed(false);
			getModel().setPressed(false);
			e.consume();
			return;
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// arrowPressed stays true until the next press, so a click that began on the arrow fires
		// no action.
		if (!arrowPressed) {
			super.fireActionPerformed(event);
		}
	}

	/** The button's icon followed by a small arrow pointing down. */
	private static class ArrowIcon implements Icon {
		private final Icon icon;

		ArrowIcon(Icon icon) {
			this.icon = icon;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (icon != null) {
				icon.paintIcon(c, g, x, y);
			}
			int w = icon == null ? 0 : icon.getIconWidth();
			int h = getIconHeight();
			// The arrow starts 2 px after the icon. Its 6×3 triangle ends 8 px after the icon,
			// inside the 9 px ARROW_WIDTH.
			int ax = x + w + 2;
			int ay = y + h / 2 - 1;
			Graphics2D g2 = (Graphics2D) g.create();
			SwingUtils.enableAntiAliasing(g2);
			g2.setColor(c.isEnabled() ? c.getForeground() : Color.GRAY);
			g2.fill(new Polygon(new int[] { ax, ax + 6, ax + 3 }, new int[] { ay, ay, ay + 3 }, 3));
			// The copy is disposed so the hints and colour do not stay on the caller's graphics.
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return (icon == null ? 0 : icon.getIconWidth()) + ARROW_WIDTH;
		}

		@Override
		public int getIconHeight() {
			// At least 6 high, so the arrow fits when there is no icon.
			return Math.max(icon == null ? 0 : icon.getIconHeight(), 6);
		}
	}
}

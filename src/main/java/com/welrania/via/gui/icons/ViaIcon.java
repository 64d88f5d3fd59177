package com.welrania.via.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;

/**
 * An icon drawn in code by a {@link Painter}, in the foreground color of the component it is shown
 * on, so it suits light and dark looks alike. On a button the painter also learns whether the
 * mouse is over it and whether it is pressed.
 */
public class ViaIcon implements Icon
{
	/**
	 * Draws the icon into the rectangle x, y, w, h.
	 */
	@FunctionalInterface
	public interface Painter
	{
		void paint(Graphics2D g, int x, int y, int w, int h, Color fg, boolean isHover, boolean isPressed, boolean isDisabled);
	}

	private final int width;
	private final int height;
	private final Painter painter;

	public ViaIcon(final int width, final int height, final Painter painter)
	{
		this.width = width;
		this.height = height;
		this.painter = painter;
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y)
	{
		// Works on a copy so the antialiasing hint does not leak into the caller's Graphics. The
		// copy is disposed in the finally block even if the painter throws.
		final Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Falls back to black when there is no component or it has no foreground color.
			final Color fg = (c == null || c.getForeground() == null) ? Color.BLACK : c.getForeground();
			boolean hover = false;
			boolean pressed = false;
			// For components that are not buttons, hover and pressed always stay false.
			if (c instanceof AbstractButton)
			{
				final ButtonModel model = ((AbstractButton) c).getModel();
				hover = model.isRollover();
				pressed = model.isPressed();
			}
			// A null component counts as enabled.
			final boolean disabled = c != null && !c.isEnabled();
			// The painter always gets the size fixed at construction, not the component's size.
			painter.paint(g2, x, y, width, height, fg, hover, pressed, disabled);
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth()
	{
		return width;
	}

	@Override
	public int getIconHeight()
	{
		return height;
	}
}

package com.welrania.utils.swing.colors;

import com.welrania.utils.swing.Colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing a colour; a click opens a {@link ColorChooserMenu}, and choosing a colour there
 * sets the button's colour and fires an action event from the button (a click alone fires none).
 * Colours are packed ARGB ints (0xAARRGGBB).
 */
public class ColorButton extends JButton {
	private static final long serialVersionUID = 1L;

	private final ColorChooserMenu menu;
	private final boolean supportAlpha;
	private int color;

	/**
	 * @param name the title of the colour menu
	 * @param color the colour as 0xAARRGGBB
	 * @param supportAlpha whether transparent colours can be chosen
	 */
	public ColorButton(final String name, final int color, final boolean supportAlpha) {
		super();
		this.color = color;
		this.supportAlpha = supportAlpha;
		setIcon(new SwatchIcon());
		setToolTipText(name);
		this.menu = new ColorChooserMenu(name, ColorChooserMenu.Default63ColorPalette.INSTANCE, supportAlpha, true, true);
		this.menu.addActionListener(e -> {
			// Without alpha support, the chosen colour is made opaque before it is stored.
			setColor(toInt(this.menu.getColor(), this.supportAlpha));
			// The ColorChosenEvent type lets this event pass fireActionPerformed, which turns
			// plain clicks into opening the menu.
			fireActionPerformed(new ColorChosenEvent(this, getActionCommand()));
		});
	}

	/**
	 * @return the colour as 0xAARRGGBB, made opaque unless transparency is supported
	 */
	static int toInt(final Color color, final boolean supportAlpha) {
		// For example, 0x80FF0000 becomes 0xFFFF0000 when alpha is not supported.
		return supportAlpha ? color.getRGB() : (color.getRGB() | 0xff000000);
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// Only colour events reach the listeners; a click only opens the menu.
		if (event instanceof ColorChosenEvent) {
			super.fireActionPerformed(event);
		} else if (this.menu != null) {
			// a click on the button opens the menu
			this.menu.setColor(new Color(this.color, true));
			this.menu.getPopupMenu().show(this, 0, getHeight());
		}
	}

	/** @return the colour as 0xAARRGGBB */
	public int getColor() {
		return this.color;
	}

	/** @param color the colour as 0xAARRGGBB */
	public void setColor(final int color) {
		this.color = color;
		repaint();
	}

	private static class ColorChosenEvent extends ActionEvent {
		private static final long serialVersionUID = 1L;

		ColorChosenEvent(Object source, String command) {
			super(source, ACTION_PERFORMED, command);
		}
	}

	private class SwatchIcon implements Icon {
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The swatch is painted with the colour's alpha, so transparent colours show as such.
			Colors.paintSwatch(g, new Color(ColorButton.this.color, true), x, y, getIconWidth(), getIconHeight());
		}

		@Override
		public int getIconWidth() {
			return 24;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}
	}
}

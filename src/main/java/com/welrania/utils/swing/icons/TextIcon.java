/*
 * Draws a fixed text in a given font at a size measured once in the constructor, so the icon's
 * width and height are known before any painting. Painting sets the font and, when a component is
 * given, that component's foreground colour, then draws the text with its baseline ascent pixels
 * below y.
 */
package com.welrania.utils.swing.icons;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import com.welrania.utils.swing.SwingUtils;

/**
 * An icon showing a text in a font, in the foreground colour of the component it is painted on.
 */
public class TextIcon implements Icon {

	private final String text;
	private final Font font;
	private final int width;
	private final int height;
	private final int ascent;

	public TextIcon(final String text, final Font font) {
		this.text = text;
		this.font = font;
		// A throwaway 1x1 image supplies only a graphics context to read the font metrics from.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics fm = g.getFontMetrics(font);
		this.width = fm.stringWidth(text);
		this.height = fm.getAscent() + fm.getDescent();
		this.ascent = fm.getAscent();
		g.dispose();
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		SwingUtils.enableFontSmoothing(g2);
		g2.setFont(this.font);
		// Without a component, the text keeps whatever colour the given graphics already has.
		if (c != null) {
			g2.setColor(c.getForeground());
		}
		g2.drawString(this.text, x, y + this.ascent);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return this.width;
	}

	@Override
	public int getIconHeight() {
		return this.height;
	}
}

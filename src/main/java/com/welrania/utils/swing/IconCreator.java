package com.welrania.utils.swing;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Creates icons by painting them.
 */
public final class IconCreator {

	/** Paints the content of an icon. */
	@FunctionalInterface
	public interface IconPainter {
		/**
		 * @param g draws onto the icon; (0,0) is its top left corner, anti-aliasing is on
		 */
		void paint(Graphics2D g);
	}

	private IconCreator() {
	}

	/**
	 * @return an icon of the given size, transparent where the painter draws nothing
	 */
	public static Icon createIcon(final int width, final int height, final IconPainter painter) {
		// BufferedImage rejects zero or negative sizes, so each side is at least 1: a 0×16 request
		// gives a 1×16 image.
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			SwingUtils.enableAntiAliasing(g);
			painter.paint(g);
		} finally {
			// Released even when the painter throws.
			g.dispose();
		}
		return new ImageIcon(image);
	}
}

package com.welrania.utils.swing;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Helpers for colours.
 */
public final class Colors {

	private Colors() {
	}

	/**
	 * @return the colour with red, green and blue multiplied by <code>factor</code> (below 1 gives
	 *         a darker colour), keeping its alpha
	 */
	public static Color darker(final Color color, final double factor) {
		return new Color(scale(color.getRed(), factor), scale(color.getGreen(), factor), scale(color.getBlue(), factor),
				color.getAlpha());
	}

	private static int scale(int component, double factor) {
		// Color rejects components outside 0 to 255, so results are clamped, e.g. 200 * 1.5 = 300
		// gives 255.
		return Math.max(0, Math.min(255, (int) Math.round(component * factor)));
	}

	/**
	 * Paints the colour into the rectangle, with a checkerboard beneath it if it is transparent,
	 * and a grey outline.
	 */
	public static void paintSwatch(Graphics g, Color color, int x, int y, int w, int h) {
		if (color.getAlpha() < 255) {
			int sq = 4;
			// 4-pixel squares. The last row and column are cut to fit, e.g. w = 10 gives widths 4,
			// 4, 2.
			for (int i = 0; i * sq < w; i++) {
				for (int j = 0; j * sq < h; j++) {
					g.setColor((i + j) % 2 == 0 ? Color.WHITE : Color.LIGHT_GRAY);
					g.fillRect(x + i * sq, y + j * sq, Math.min(sq, w - i * sq), Math.min(sq, h - j * sq));
				}
			}
		}
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(Color.GRAY);
		// Width and height minus one keep the outline inside the w by h rectangle.
		g.drawRect(x, y, w - 1, h - 1);
	}
}

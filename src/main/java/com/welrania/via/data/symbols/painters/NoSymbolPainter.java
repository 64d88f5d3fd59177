/*
 * A painter that draws nothing and is offered under the identifier "none". `displaySymbol` is
 * empty, and every `getIcon` call returns a new image of the requested size.
 */
package com.welrania.via.data.symbols.painters;

import com.welrania.via.ViaDrawer;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * with this SymbolPainter 'painting' is disabled
 */
public class NoSymbolPainter implements SymbolPainter {

	@Override
	public String getName() {
		return "No Symbol";
	}

	@Override
	public String getIdentifier() {
		return "none";
	}

	@Override
	public void displaySymbol(ViaDrawer drawer, float x, float y, float size, int color, boolean outline,
			float angle) {
	}

	@Override
	public Icon getIcon() {
		return getIcon(16, 16, 0xffFFFFFF, 12.0f, false);
	}

	@Override
	public Icon getIcon(int width, int height, int color, float size, boolean fill) {
		return getIcon(width, height, color, size, fill, 0.0f);
	}

	@Override
	public Icon getIcon(int width, int height, int color, float size, boolean fill, float angle) {
		// A TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent, so
		// colour, size, fill and angle have no effect.
		ImageIcon icon = new ImageIcon();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		icon.setImage(image);
		return icon;
	}

}

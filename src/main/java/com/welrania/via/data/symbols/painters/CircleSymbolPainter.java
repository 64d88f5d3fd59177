/*
 * Draws a round symbol, either on the Processing canvas taken from the drawer or into a Swing
 * icon. `displaySymbol` picks fill or stroke using the colour's own alpha, then draws a circle
 * whose diameter is twice `size`, so `size` acts as the radius. `getIcon()` builds one filled icon
 * from the constructor's width, height and colour on first use and then reuses it. The other
 * overloads make a new icon on every call, and all of them end in the six-argument version, which
 * ignores the angle.
 */
package com.welrania.via.data.symbols.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;

import processing.core.PApplet;

public class CircleSymbolPainter implements SymbolPainter
{
	private Icon icon = null;
	private final int   iconW;
	private final int   iconH;
	private final int   iconColor;

	public CircleSymbolPainter()
	{
		// The default icon is 16 by 16 pixels with colour 0xFF000000.
		this(16, 16, 0xFF000000);
	}

	public CircleSymbolPainter(int defaultColor)
	{
		this(16, 16, defaultColor);
	}

	public CircleSymbolPainter(int iconWidth, int iconHeight, int iconColor)
	{
		this.iconW = iconWidth;
		this.iconH = iconHeight;
		this.iconColor = iconColor;
	}

	@Override
	public String getName()
	{
		return "Circle";
	}

	@Override
	public String getIdentifier()
	{
		return "circle";
	}

	@Override
	public void displaySymbol(ViaDrawer drawer, float x, float y, float size,
			int color, boolean outline, float angle)
	{
		// a circle looks the same in every orientation, so angle is ignored
		final PApplet painter = drawer.getPGraphics();

		if (outline) {
			painter.stroke(color, ColorUtils.getAlpha(color));
			painter.noFill();
		} else {
			painter.fill(color, ColorUtils.getAlpha(color));
			painter.noStroke();
		}
		// Under Processing's default centre ellipse mode, size 5 gives a 10-unit circle centred on
		// (x, y).
		painter.ellipse(x, y, 2 * size, 2 * size);
	}

	@Override
	public Icon getIcon()
	{
		if (this.icon == null) {
			// The radius is half the smaller side minus one, so 16 by 16 gives 7, and the 14-pixel
			// circle leaves a one-pixel margin.
			this.icon = getIcon(this.iconW, this.iconH, this.iconColor,
					(float) Math.min(this.iconW, this.iconH) / 2.0f - 1.0f,
					true);
		}

		return this.icon;
	}

	@Override
	public Icon getIcon(final int width, final int height, final int color,
			final float size, final boolean fill)
	{
		return getIcon(width, height, color, size, fill, 0.0f);
	}

	@Override
	public Icon getIcon(final int width, final int height, final int color,
			final float size, final boolean fill, final float angle)
	{
		return IconCreator.createIcon(width, height, new IconCreator.IconPainter() {
			@Override
			public void paint(Graphics2D g)
			{
				g.setColor(ColorUtils.int2color(color));
				if (fill) {
					// Centred on the middle of the icon, whatever its width and height.
					g.fill(new Ellipse2D.Double(width / 2.0 - size, height / 2.0 - size, 2 * size, 2 * size));
				} else {
					// The outline uses the same centred bounds as the filled case.
					g.draw(new Ellipse2D.Double(width / 2.0 - size, height / 2.0 - size, 2 * size, 2 * size));
				}
			}
		});
	}
}

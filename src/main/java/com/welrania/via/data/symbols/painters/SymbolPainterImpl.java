/*
 * Draws a polygon symbol given as a table of points around a centre, with each row an x,y pair
 * multiplied by `size`. `displaySymbol` moves the Processing origin to (x, y), rotates by minus
 * the angle and emits the scaled vertices. It then undoes the rotation and the move in reverse
 * order, so later drawing is unaffected. `createIcon` does the same on a Graphics2D centred in the
 * icon. `getIcon()` builds and caches one filled icon from the constructor's size and colour,
 * while the other overloads make a fresh one each time.
 */
package com.welrania.via.data.symbols.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

import processing.core.PApplet;

public class SymbolPainterImpl implements SymbolPainter
{
	private Icon icon = null;
	private final String identifier;
	private final String name;
	/**
	 * Each row needs at least two values; `createIcon` reads row 0, so an empty table fails there.
	 */
	private final float symbol[][];
	private final int   iconW;
	private final int   iconH;
	private final int   iconColor;

	public SymbolPainterImpl(String identifier, String name, float[][] symbol)
	{
		this(identifier, name, symbol, 16, 16, 0xFF000000);
	}

	public SymbolPainterImpl(String identifier, String name, float[][] symbol, int defaultColor)
	{
		this(identifier, name, symbol, 16, 16, defaultColor);
	}

	public SymbolPainterImpl(String identifier, String name, float[][] symbol, int iconWidth, int iconHeight, int iconColor)
	{
		this.identifier = identifier;
		this.name = name;
		this.symbol = symbol;
		this.iconW = iconWidth;
		this.iconH = iconHeight;
		this.iconColor = iconColor;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public String getIdentifier() {
		return this.identifier;
	}

	@Override
	public void displaySymbol(ViaDrawer drawer, float x, float y, float size,
			int color, boolean outline, float angle)
	{
		final PApplet painter = drawer.getPGraphics();

		if (outline) {
			painter.stroke(color, ColorUtils.getAlpha(color));
			painter.noFill();
		} else {
			painter.fill(color, ColorUtils.getAlpha(color));
			painter.noStroke();
		}
		painter.translate(x, y);
		painter.rotate(-angle);
		painter.beginShape();
		for(float[] pt: this.symbol) {
			// The point (0.5, -1) with size 10 becomes the vertex (5, -10) relative to (x, y).
			painter.vertex(pt[0]*size, pt[1]*size);
		}
		painter.endShape();
		// No matrix push or pop is used, so these two lines must mirror the translate and rotate
		// exactly, or every later symbol would be shifted and turned.
		painter.rotate( angle);
		painter.translate(-x, -y);
	}

	@Override
	public Icon getIcon()
	{
		if (this.icon == null) {
			// For 16 by 16 the size is 7, so table coordinates up to 1 stay one pixel inside the
			// edge.
			this.icon = createIcon(this.iconW, this.iconH, this.iconColor,
					(float) Math.min(this.iconW, this.iconH) / 2.0f - 1.0f,
					true, 0.0f);
		}

		return this.icon;
	}

	@Override
	public Icon getIcon(final int width, final int height, final int color,
			final float size, final boolean fill)
	{
		return createIcon(width, height, color, size, fill, 0.0f);
	}

	@Override
	public Icon getIcon(final int width, final int height, final int color,
			final float size, final boolean fill, final float angle)
	{
		return createIcon(width, height, color, size, fill, angle);
	}

	private Icon createIcon(final int width, final int height, final int color,
			final float size, final boolean fill, final float angle)
	{
		return IconCreator.createIcon(width, height, new IconCreator.IconPainter()
		{
			@Override
			public void paint(Graphics2D g)
			{
				g.setColor(ColorUtils.int2color(color));
				final float cX = (float) width / 2.0f;
				final float cY = (float) height / 2.0f;

				g.translate(cX, cY);
				g.rotate(-angle);

				// Winding rule 0 is GeneralPath.WIND_EVEN_ODD, and the capacity hint is the number
				// of points.
				GeneralPath polygon = new GeneralPath(0, symbol.length);
				// Here y is negated, unlike in `displaySymbol`: the point (0.5, -1) with size 7
				// lands at (3.5, 7) from the icon centre.
				polygon.moveTo(symbol[0][0]*size, -symbol[0][1]*size);
				for(int i=1; i<symbol.length; ++i) {
					polygon.lineTo(symbol[i][0]*size, -symbol[i][1]*size);
				}
				polygon.closePath();

				if (fill) {
					g.fill(polygon);
				} else {
					g.draw(polygon);
				}

				// Undoing the rotation, then the translation, returns g's transform to its state
				// on entry.
				g.rotate(angle);
				g.translate(-cX, -cY);
			}
		});
	}
}

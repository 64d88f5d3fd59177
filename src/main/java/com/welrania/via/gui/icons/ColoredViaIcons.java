/*
 * Four multi-coloured icons, each a ViaIcon built with 33 and 24 around one static painter. Every
 * painter derives a unit from the height h, fills shapes in fixed colours and, except Overlays,
 * outlines them in fg with a stroke of (h - 4) / 20, which is 1.0 for h = 24. Shapes are painted
 * back to front, so later ones cover earlier ones. Layers and IdSets brighten their fills when
 * isDark(fg) is true.
 */
package com.welrania.via.gui.icons;

import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class ColoredViaIcons
{
	public static final ViaIcon FILES = new ViaIcon(33, 24, ColoredViaIcons::paint_Files);
	public static final ViaIcon LAYERS = new ViaIcon(33, 24, ColoredViaIcons::paint_Layers);
	public static final ViaIcon IDSETS = new ViaIcon(33, 24, ColoredViaIcons::paint_IdSets);
	public static final ViaIcon OVERLAYS = new ViaIcon(33, 24, ColoredViaIcons::paint_Overlays);

	static void paint_Layers(Graphics2D g, int x, int y, int w, int h, Color fg, boolean isHover, boolean isPressed, boolean isDisabled)
	{
		// For h = 24: unit = 4, so each slab is 2 * unit = 8 pixels tall and slabs are 1.5 * unit
		// = 6 apart.
		int unit = h / 5;
		float stroke = (h - 4) / 20f;
		Color color1 = new Color(19, 137, 53);
		Color color2 = new Color(154, 102, 26);
		Color color3 = new Color(118, 12, 93);
		if (isDark(fg))
		{
			color1 = color1.brighter();
			color2 = color2.brighter();
			color3 = color3.brighter();
		}

		g.setStroke(new BasicStroke(stroke));

		// The slab is a parallelogram slanted by 2 * unit; for h = 24 it spans y+16 to y+24.
		int[] xs = { x, x + w - 2 * unit, x + w, x + 2 * unit };
		int[] ys = { y + h, y + h, y + h - 2 * unit, y + h - 2 * unit };
		g.setColor(color1);
		g.fillPolygon(xs, ys, 4);
		g.setColor(fg);
		g.drawPolygon(xs, ys, 4);

		// The compound assignment converts the double result back to int, so with an odd unit the
		// half pixel is truncated; for h = 24 the middle slab spans y+10 to y+18.
		for (int i = 0; i < xs.length; i++)
			ys[i] -= 1.5 * unit;
		g.setColor(color2);
		g.fillPolygon(xs, ys, 4);
		g.setColor(fg);
		g.drawPolygon(xs, ys, 4);

		// Third slab, drawn last and topmost: y+4 to y+12 for h = 24.
		for (int i = 0; i < xs.length; i++)
			ys[i] -= 1.5 * unit;
		g.setColor(color3);
		g.fillPolygon(xs, ys, 4);
		g.setColor(fg);
		g.drawPolygon(xs, ys, 4);
	}

	static void paint_Files(Graphics2D g, int x, int y, int w, int h, Color fg, boolean isHover, boolean isPressed, boolean isDisabled)
	{
		int unit = h / 5;
		float stroke = (h - 4) / 20f;
		// For h = 24: unit = 4, so each sheet is 12 wide and 16 tall.
		int fileW = 3 * unit;
		int fileH = 4 * unit;
		Color color1 = new Color(80, 80, 80);
		Color color2 = new Color(125, 125, 125);
		Color color3 = new Color(200, 200, 200);

		g.setStroke(new BasicStroke(stroke));

		// three stacked files, each shifted to the lower left of the previous one
		// file 1:
		int[] xs = { fileW, fileW - unit, fileW - unit, 0, 0, fileW, fileW, fileW - unit };
		// The eight points trace a sheet with a folded corner at the top right; for h = 24, ys
		// before offsetting are 12, 12, 8, 8, 24, 24, 10, 8.
		int[] ys = { h - fileH + unit, h - fileH + unit, h - fileH, h - fileH, h, h, h - fileH + unit / 2, h - fileH };

		for (int i = 0; i < xs.length; i++)
		{
			// The offset puts the first sheet at x+12 to x+24 and y to y+16 for h = 24.
			xs[i] += x + 3 * unit;
			ys[i] += y - 2 * unit;
		}

		g.setColor(color1);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(fg);
		g.drawPolygon(xs, ys, xs.length);

		// file 2:
		for (int i = 0; i < xs.length; i++)
		{
			// Each next sheet moves 1.5 * unit left and one unit down; for h = 24, the third ends
			// at x to x+12, y+8 to y+24.
			xs[i] -= 1.5 * unit;
			ys[i] += unit;
		}

		g.setColor(color2);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(fg);
		g.drawPolygon(xs, ys, xs.length);

		// file 3:
		for (int i = 0; i < xs.length; i++)
		{
			xs[i] -= 1.5 * unit;
			ys[i] += unit;
		}

		g.setColor(color3);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(fg);
		g.drawPolygon(xs, ys, xs.length);
	}

	static void paint_IdSets(Graphics2D g, int x, int y, int w, int h, Color fg, boolean isHover, boolean isPressed, boolean isDisabled)
	{
		// For h = 24: unit = 3; the 13-point outline is a leaf-like shape 4 * unit wide, with its
		// tip 5 * unit above its base.
		int unit = h / 8;
		float stroke = (h - 4) / 20f;
		Color color1 = new Color(9, 111, 38);
		Color color2 = new Color(118, 12, 93);
		if (isDark(fg))
		{
			color1 = color1.brighter();
			color2 = color2.brighter();
		}

		g.setStroke(new BasicStroke(stroke));

		// two layers of mesh elements:
		int[] xs = { 0, 1 * unit, 2 * unit - 1, (int) (1.5 * unit) - 1, unit - 1, (int) (1.5 * unit) - 1, 2 * unit, (int) (2.5 * unit) + 1, 3 * unit + 1,
				(int) (2.5 * unit) + 1, 2 * unit + 1, 3 * unit, 4 * unit };
		int[] ys = { h, h - 2 * unit, h - 3 * unit, h - (int) (3.5 * unit) + 1, h - 4 * unit, h - (int) (4.5 * unit) - 1, h - 5 * unit,
				h - (int) (4.5 * unit) - 1, h - 4 * unit, h - (int) (3.5 * unit) + 1, h - 3 * unit, h - 2 * unit, h };

		// For h = 24 this puts layer 1 at x+9 to x+21 and y+3 to y+18.
		for (int i = 0; i < xs.length; i++)
		{
			xs[i] += x + 3 * unit;
			ys[i] += y - 2 * unit;
		}

		// layer 1:
		g.setColor(color1);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(fg);
		g.drawPolygon(xs, ys, xs.length);

		// layer 1b:
		for (int i = 0; i < xs.length; i++)
		{
			// The b copy sits 3 * unit left and 2 * unit down from its partner, overlapping it.
			xs[i] -= 3 * unit;
			ys[i] += 2 * unit;
		}

		g.setColor(color1);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(fg);
		g.drawPolygon(xs, ys, xs.length);

		// layer 2:
		for (int i = 0; i < xs.length; i++)
		{
			// Net of the previous step, layer 2 lies 6 * unit right and one unit up from layer 1.
			xs[i] += 9 * unit;
			ys[i] -= 3 * unit;
		}

		g.setColor(color2);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(fg);
		g.drawPolygon(xs, ys, xs.length);

		// layer 2b:
		for (int i = 0; i < xs.length; i++)
		{
			xs[i] -= 3 * unit;
			ys[i] += 2 * unit;
		}

		g.setColor(color2);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(fg);
		g.drawPolygon(xs, ys, xs.length);
	}

	static void paint_Overlays(Graphics2D g, int x, int y, int w, int h, Color fg, boolean isHover, boolean isPressed, boolean isDisabled)
	{
		// For h = 24: unit = 4, used both as the corner arc and as the size of the inner marks.
		int unit = h / 6;
		float stroke = (h - 4) / 20f;
		Color color1 = new Color(200, 200, 200);
		Color color2 = new Color(125, 125, 125);
		Color color3 = new Color(118, 12, 93);

		g.setStroke(new BasicStroke(stroke));

		g.setColor(color1);
		g.fillRoundRect(x, y, w, h, unit, unit);
		g.setColor(color2);
		// The outline uses fixed grey, not fg, and no colour here depends on fg.
		g.drawRoundRect(x, y, w, h, unit, unit);

		g.setColor(color3);
		// For h = 24: a 12 by 4 bar at x+4, y+16, and an 8-pixel dot whose right edge is 4 pixels
		// inside the right border.
		g.fillRoundRect(x + unit, y + h - 2 * unit, 3 * unit, unit, 2, 2);
		g.fillOval(x + w - 3 * unit, y + unit, 2 * unit, 2 * unit);
	}

	public static boolean isDark(Color fg)
	{
		// True when ColorUtils.brightness(fg) exceeds 170; isLight is its exact complement, so
		// each colour falls into exactly one.
		return ColorUtils.brightness(fg) > 170;
	}

	public static boolean isLight(Color fg)
	{
		return ColorUtils.brightness(fg) <= 170;
	}
}

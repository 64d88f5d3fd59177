/*
 * Draws one grouped bar chart with Processing: bars are laid out left to right around (x, y),
 * rotated by -angle, sized by two hooks each subclass supplies, and underlined by a rounded
 * baseline strip. displayChart calls calcHeight first and passes its result to calcBaselineOffset.
 * Swing icons showing three fixed bars come from IconCreator; the no-argument icon is built once
 * and cached.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import processing.core.PApplet;

abstract class BarChartPainter implements ChartPainter {
	
	/**
	 * Built on the first getIcon() call and reused after that.
	 */
	private Icon icon = null;
	
	private final int iconW;
	
	private final int iconH;

	public BarChartPainter() {
		this(16, 16);
	}
	
	public BarChartPainter(int iconWidth, int iconHeight) {
		iconW = iconWidth;
		iconH = iconHeight;
	}
	
	@Override
	public void displayChart(ViaDrawer drawer, float x, float y, float size, int[] colors, double[] values, boolean outline, float angle, int baselineColor, ChartRange chartRange) {
		// The gap between bars is 0.15 bar widths; size 18 gives bar width 10 and, for 3 bars, a
		// total of 30 + 4 * 1.5 = 36.
		double barWidth = 2 * size / 3.6; 
		int numBars = values.length;
		double totalWidth = numBars * barWidth + (numBars + 1) * 0.15 * barWidth; 
		// The first bar starts one gap inside the left edge: -18 + 1.5 = -16.5.
		double xPos = -totalWidth / 2 + 0.15 * barWidth; 
		
		double calcHeight = calcHeight(size, values, chartRange);
		// Receives the per-unit factor just computed, not the size.
		double baselineOffset = calcBaselineOffset(calcHeight, values, chartRange);

		PApplet painter = drawer.getPGraphics();
		
		painter.translate(x, y);
		painter.rotate(-angle);
		if (outline) {
			painter.noFill();
		} else {
			painter.noStroke();
		}

		for (int i = 0; i < values.length; i++) {
			if (outline) { 
				painter.stroke(colors[i], ColorUtils.getAlpha(colors[i]));
			} else {
				painter.fill(colors[i], ColorUtils.getAlpha(colors[i]));
			}
			double value = values[i];
			// Non-finite values keep their slot but get zero height; the sign of the height
			// follows the sign of the value.
			double height = Double.isFinite(value) ? value * calcHeight : 0;
			painter.rect((float) xPos, (float) baselineOffset, (float) barWidth, (float) height);
			// Advances by one bar width plus one gap.
			xPos += 1.15 * barWidth;
		}
		
		// Fill is set again, so the strip is filled even in outline mode; it is 0.1*size tall,
		// centred on the baseline, with corner radius 0.025*size.
		painter.fill(baselineColor); 
		painter.rect((float) (- totalWidth / 2), (float) baselineOffset - 0.05f * size, (float) totalWidth, 0.1f * size, 0.025f * size);
		
		painter.rotate(angle);
		painter.translate(-x, -y);
	}
	
	/**
	 * Returns the drawing height per unit of value.
	 */
	abstract double calcHeight(double size, double[] values, ChartRange chartRange);

	abstract double calcBaselineOffset(double size, double[] values, ChartRange chartRange);

	@Override
	public Icon getIcon() {
		if (icon == null) {
			// Radius min(w, h)/2 - 1 keeps the bars inside the box; 16 by 16 gives 7.
			icon = getIcon(iconW, iconH, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, Math.min(iconW, iconH) / 2.0f - 1f, true);
		}
		return icon;
	}

	@Override
	public Icon getIcon(int width, int height, float size, boolean fill) {
		// Each overload supplies default colours and angle 0 and ends in the full version.
		return getIcon(width, height, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, size, fill, 0f);
	}
	
	@Override
	public Icon getIcon(int width, int height, float size, boolean fill, float angle) {
		return getIcon(width, height, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, size, fill, angle);
	}
	
	@Override
	public Icon getIcon(int width, int height, int color1, int color2, int color3, float size, boolean fill) {
		return getIcon(width, height, color1, color2, color3, size, fill, 0f);
	}
	
	@Override
	public Icon getIcon(int width, int height, int color1, int color2, int color3, float size, boolean fill, float angle) {
		return IconCreator.createIcon(width, height, new IconCreator.IconPainter() {

			@Override
			public void paint(Graphics2D g) {
				// Centred on the width and height passed in; integer division halves them.
				double upperLeftX = width / 2 - size; 
				double upperLeftY = height / 2 - size; 

				double spacer = 2 * size * 0.1;
				
				// Three bars and two gaps fill 2*size; size 7 gives gaps of 1.4 and bars about
				// 3.73 wide.
				double barWidth = (2 * size - 2 * spacer) / 3;
				double barHeight = 2 * size;
				
				if (fill) { 
					g.setColor(ColorUtils.int2color(color1));
					// Bar 1 spans the top three quarters, bar 2 the bottom quarter, and bar 3 runs
					// from 0.417 to 0.75 of the height.
					g.fill(new Rectangle2D.Double(upperLeftX, upperLeftY, barWidth, 0.75 * barHeight));
					
					g.setColor(ColorUtils.int2color(color2));
					g.fill(new Rectangle2D.Double(upperLeftX + spacer + barWidth, upperLeftY + 0.75 * barHeight, barWidth, 0.25 * barHeight));
					
					g.setColor(ColorUtils.int2color(color3));
					g.fill(new Rectangle2D.Double(upperLeftX + 2*spacer + 2*barWidth, upperLeftY + 0.417 * barHeight, barWidth, 0.333 * barHeight));
				} else {
					g.setColor(ColorUtils.int2color(color1));
					g.draw(new Rectangle2D.Double(upperLeftX, upperLeftY, barWidth, 0.75 * barHeight));
					
					g.setColor(ColorUtils.int2color(color2));
					g.draw(new Rectangle2D.Double(upperLeftX + spacer + barWidth, upperLeftY + 0.75 * barHeight, barWidth, 0.25 * barHeight));
					
					g.setColor(ColorUtils.int2color(color3));
					g.draw(new Rectangle2D.Double(upperLeftX + 2*spacer + 2*barWidth, upperLeftY + 0.417 * barHeight, barWidth, 0.333 * barHeight));
				}
			}
		});
	}

}

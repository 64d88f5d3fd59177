/*
 * Draws a pie chart with Processing whose slices are proportional to the absolute values and
 * rotated by angle, and builds Swing icons of a three-slice pie. Slices are laid out from
 * cumulative sums, so each begins where the previous one ended; non-finite values give empty
 * slices. The no-argument icon is built once and cached.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

import javax.swing.Icon;

import processing.core.PApplet;
import processing.core.PConstants;

public class PieChartPainter implements ChartPainter {

	/**
	 * Built on the first getIcon() call and reused after that.
	 */
	private Icon icon = null;
	
	private final int iconW;
	
	private final int iconH;
	
	public PieChartPainter() {
		this(16, 16);
	}
	
	public PieChartPainter(int iconWidth, int iconHeight) {
		iconW = iconWidth;
		iconH = iconHeight;
	} 
	
	@Override
	public String getName() {
		return "Pie";
	}

	@Override
	public String getIdentifier() {
		return "pie";
	}

	@Override
	public boolean usesChartRange() {
		return false;
	}
	
	@Override
	public void displayChart(ViaDrawer drawer, float x, float y, float size, int[] colors, double[] values, boolean outline, float angle, int baselineColor, ChartRange chartRange) {
		double sum = 0d;
		// Running totals of absolute finite values: {1, NaN, 3} gives {1, 1, 4} and a sum of 4.
		double[] accumulatedValues = new double[values.length]; 
		for (int i = 0; i < values.length; i++) {
			double value = values[i];
			sum += Double.isFinite(value) ? Math.abs(value) : 0;
			accumulatedValues[i] = sum;
		}

		PApplet painter = drawer.getPGraphics();
		
		// CENTER makes (x, y) the centre and 2*size the diameter.
		painter.ellipseMode(PConstants.CENTER);
		if (outline) {
			painter.noFill();
		} else {
			painter.noStroke();
		}
		
		double shift = Math.PI/2; 
		// Radians per unit; a sum of 4 gives pi/2, so the slices end at pi/2, pi/2 and 2*pi.
		double calcAngle = 2*Math.PI / sum; 
		double lastAngle = 0;
		for (int i = 0; i < accumulatedValues.length; i++) {
			if (outline) {
				painter.stroke(colors[i], ColorUtils.getAlpha(colors[i]));
			} else {
				painter.fill(colors[i], ColorUtils.getAlpha(colors[i]));
			}
			double nextAngle = (accumulatedValues[i] * calcAngle);
			// Negating swaps the order so that start is at most stop, as Processing's arc needs;
			// with angle 0 the first slice spans pi/2 - nextAngle to pi/2.
			painter.arc(x, y, 2 * size, 2 * size, -(float)((nextAngle + angle)-shift), -(float)((lastAngle + angle)-shift));
			// The next slice starts where this one ended.
			lastAngle = nextAngle;
		}
	}

	@Override
	public Icon getIcon() {
		if (icon == null) {
			// Radius min(w, h)/2 - 1; 16 by 16 gives 7.
			icon = getIcon(iconW, iconH, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, Math.min(iconW, iconH) / 2.0f - 1f, true);
		}
		return icon;
	}

	@Override
	public Icon getIcon(int width, int height, float size, boolean fill) {
		// Overloads add default colours and angle 0 and end in the full version.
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
				if (fill) { 
					g.setColor(ColorUtils.int2color(color1));
					// Arc2D takes degrees; slices 0-150, 150-240 and 240-360 close the circle, and
					// PIE joins each arc to the centre. width / 2 uses integer division.
					g.fill(new Arc2D.Double(width / 2 - size, height / 2 - size, 2 * size, 2 * size, 0, 150, Arc2D.PIE));
					
					g.setColor(ColorUtils.int2color(color2));
					g.fill(new Arc2D.Double(width / 2 - size, height / 2 - size, 2 * size, 2 * size, 150, 90, Arc2D.PIE));
					
					g.setColor(ColorUtils.int2color(color3));
					g.fill(new Arc2D.Double(width / 2 - size, height / 2 - size, 2 * size, 2 * size, 240, 120, Arc2D.PIE));
				} else {
					// Draws the same slices as outlines.
					g.setColor(ColorUtils.int2color(color1));
					g.draw(new Arc2D.Double(width / 2 - size, height / 2 - size, 2 * size, 2 * size, 0, 150, Arc2D.PIE));
					
					g.setColor(ColorUtils.int2color(color2));
					g.draw(new Arc2D.Double(width / 2 - size, height / 2 - size, 2 * size, 2 * size, 150, 90, Arc2D.PIE));
					
					g.setColor(ColorUtils.int2color(color3));
					g.draw(new Arc2D.Double(width / 2 - size, height / 2 - size, 2 * size, 2 * size, 240, 120, Arc2D.PIE));
				}
			}
		});
	}
	
}

/*
 * Draws a stacked bar chart. displayChart stacks one rectangle per value upward from a baseline
 * offset, in a Processing frame that has been translated and rotated, and then draws a rounded
 * baseline bar across the stack. Subclasses supply the vertical scale per unit value and the
 * baseline offset, and so decide how bars fit a given size and range. Every getIcon overload ends
 * in the eight-argument version, which paints a fixed three-segment bar with Java2D; the
 * no-argument form builds that icon once and caches it.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import processing.core.PApplet;

abstract class StackedBarChartPainter implements ChartPainter {

	/**
	 * Built lazily by getIcon() on first use and returned unchanged afterwards.
	 */
	private Icon icon = null;
	private final int iconW, iconH;

	public StackedBarChartPainter() {
		// The default icon size is 16 by 16 pixels.
		this(16, 16);
	}

	public StackedBarChartPainter(int iconWidth, int iconHeight) {
		this.iconW = iconWidth;
		this.iconH = iconHeight;
	}

	@Override
	public void displayChart(ViaDrawer drawer, float x, float y, float size, int[] colors, double[] values, boolean outline, float angle, int baselineColor, ChartRange chartRange) {
		// This is a scale factor: each segment's height is the absolute value multiplied by it.
		final double calcHeight= calcHeight(size, values, chartRange);
		final double baseLineOffset= calcBaselineOffset(size, values, chartRange);
		// Running top edge of the next segment; it starts at the baseline offset and grows by each
		// segment's height.
		double lastHeight = baseLineOffset;

		final PApplet painter= drawer.getPGraphics();
		painter.translate(x, y);
		painter.rotate(-angle);
		// In outline mode each segment is stroked in its colour with no fill; otherwise segments
		// are filled with no stroke. colors needs at least as many entries as values.
		if (outline)
			painter.noFill();
		else
			painter.noStroke();
		for (int i = 0; i < values.length; i++) {
			if (outline)
				painter.stroke(colors[i], ColorUtils.getAlpha(colors[i]));
			else
				painter.fill(colors[i], ColorUtils.getAlpha(colors[i]));
			final double value= values[i];
			// Negative values stack by their magnitude, and NaN or infinite values give a
			// zero-height segment. Example: values {2, -3, NaN} with scale 5 and offset 0 draw a
			// segment at 0 of height 10, one at 10 of height 15, and one at 25 of height 0.
			final double nextHeight= Double.isFinite(value) ? Math.abs(value) * calcHeight : 0;
			painter.rect(-size / 2, (float) lastHeight, size, (float) nextHeight);
			lastHeight+= nextHeight;
		}
		// The baseline bar is 1.5 times the bar width, centred vertically on the offset, 0.1 of
		// the size thick, with rounded corners.
		painter.fill(baselineColor);
		painter.rect(-0.75f * size, (float) baseLineOffset - 0.05f * size, 1.5f * size, 0.1f * size, 0.025f * size);
		
		// Undoes the rotation first and then the translation, the reverse of the order they were
		// applied, so the graphics transform is restored for the next chart.
		painter.rotate(angle);
		painter.translate(-x, -y);
	}

	abstract double calcHeight(double size, double[] values, ChartRange chartRange);

    abstract double calcBaselineOffset(double size, double[] values, ChartRange chartRange);

	@Override
	public Icon getIcon() {
		if (icon == null)
			icon= getIcon(iconW, iconH, Color.RED.getRGB(), Color.GREEN.getRGB(), Color.BLUE.getRGB(), Math.min(iconW, iconH) / 2f - 1, true);
		return icon;
	}

	@Override
	public Icon getIcon(int width, int height, float size, boolean fill) {
		return getIcon(width, height, Color.RED.getRGB(), Color.GREEN.getRGB(), Color.BLUE.getRGB(), size, fill, 0);
	}

	@Override
	public Icon getIcon(int width, int height, float size, boolean fill, float angle) {
		return getIcon(width, height, Color.RED.getRGB(), Color.GREEN.getRGB(), Color.BLUE.getRGB(), size, fill, angle);
	}

	@Override
	public Icon getIcon(int width, int height, final int color1, final int color2, final int color3, final float size, final boolean fill) {
		return getIcon(width, height, color1, color2, color3, size, fill, 0);
	}

	@Override
	public Icon getIcon(int width, int height, final int color1, final int color2, final int color3, final float size, final boolean fill, final float angle) {
		return IconCreator.createIcon(width, height, new IconCreator.IconPainter() {
			@Override
			public void paint(Graphics2D g) {
				// Centres on width and height. Integer division halves width before the float
				// size is subtracted.
				final double upperLeftX= width / 2 - size / 2;
				final double upperLeftY= height / 2 - size;
				// The bar is size wide and twice as tall. Its three segments take 25, 33.3 and
				// 41.7 percent of the height, and each offset is the sum of the shares above it,
				// for example 0.583 = 0.250 + 0.333.
				final double barWidth= size;
				final double barHeight= 2 * size;
				if (fill) {
					g.setColor(ColorUtils.int2color(color1));
					g.fill(new Rectangle2D.Double(upperLeftX, upperLeftY, barWidth, 0.250 * barHeight));
					g.setColor(ColorUtils.int2color(color2));
					g.fill(new Rectangle2D.Double(upperLeftX, upperLeftY + 0.250 * barHeight, barWidth, 0.333 * barHeight));
					g.setColor(ColorUtils.int2color(color3));
					g.fill(new Rectangle2D.Double(upperLeftX, upperLeftY + 0.583 * barHeight, barWidth, 0.417 * barHeight));
				} else {
					g.setColor(ColorUtils.int2color(color1));
					g.draw(new Rectangle2D.Double(upperLeftX, upperLeftY, barWidth, 0.250 * barHeight));
					g.setColor(ColorUtils.int2color(color2));
					g.draw(new Rectangle2D.Double(upperLeftX, upperLeftY + 0.250 * barHeight, barWidth, 0.333 * barHeight));
					g.setColor(ColorUtils.int2color(color3));
					g.draw(new Rectangle2D.Double(upperLeftX, upperLeftY + 0.583 * barHeight, barWidth, 0.417 * barHeight));
				}
			}
		});
	}
}

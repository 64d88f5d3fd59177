/*
 * Draws a histogram of numeric values in a framed plot, tinting each bar with the color the
 * NumericColorMapping gives its value and putting a marker below the plot for each mapping entry.
 * Both setValues overloads pass the data to the owned Histogram and ask for a repaint.
 * paintComponent then reads the range and the per-column counts back from it.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.doubles.Double2DoubleMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.UIManager;

public class HistogramComponent extends JComponent {

	private static final long serialVersionUID = 1L;

	private final NumericColorMapping ramp;
	private final Histogram histogram;

	public HistogramComponent(NumericColorMapping ramp) {
		this.ramp = ramp;
		this.histogram = new Histogram();
	}

	public void setValues(final double[] values) {
		histogram.setValues(values);
		this.repaint();
	}
	
	public void setValues(final Double2DoubleMap weightedValues) {
		histogram.setValues(weightedValues);
		this.repaint();
	}

	public Histogram getHistogram() {
		return histogram;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		final int w = this.getWidth();
		final int h = this.getHeight();
		Font font = UIManager.getFont("ToolTip.font");
		FontMetrics metrics = g2.getFontMetrics(font);
		Color color1 = new Color(0x808080);

		double min = histogram.getMinimum();
		double max = histogram.getMaximum();

		// Rounds the range outward to three decimals so the labels stay short without clipping
		// data: a minimum of 0.12345 becomes 0.123 and a maximum of 4.5671 becomes 4.568.
		min = Math.floor(1000 * min) / 1000;
		max = Math.ceil(1000 * max) / 1000;

		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, w, h);
		g2.setColor(color1);
		g2.drawRect(20, 20, w - 40, h - 40);

		int[] counts = histogram.getHistoCounts(w - 44);
		int[] counts_set = counts.clone();
		Arrays.sort(counts_set);
		// The last element of the sorted copy is the largest count, while the unsorted array keeps
		// the column order used for drawing.
		int maxcount = counts_set[counts_set.length - 1];

		if (maxcount > 0) {
			// The tallest bar becomes h-50 pixels, so from the baseline at h-22 it reaches y=28,
			// inside the frame top at 20.
			final double scale = (h - 50.0) / maxcount;
			double step = (max - min) / (counts.length - 1);
			for (int i = 0; i < counts.length; i++) {
				int c = counts[i];
				if (c > 0) {
					g2.setColor(ColorUtils.int2color(ramp.getColor(min + step * i)));
					g2.drawLine(22 + i, h - 22, 22 + i, h - 22 - (int) (c * scale));
				}
			}
		}

		g2.setColor(color1);
		g2.setFont(font);
		g2.drawString("min: " + min, 20, 15);
		String str = "max: " + max;
		g2.drawString(str, w - 20 - metrics.stringWidth(str), 15);

		for (NumericColorMapping.Entry e : ramp.getEntries()) {
			// Uses the same w-44 pixel span as the bars: with w=244 and an entry halfway between
			// min and max, pos is 22+100=122.
			int pos = 22 + (int) ((e.value - min) / (max - min) * (w - 44));

			g2.setColor(Color.WHITE);
			g2.fillRect(pos - 4, h - 14, 8, 8);
			g2.setColor(new Color(e.argb));
			g2.fillRect(pos - 2, h - 12, 5, 5);
			g2.setColor(color1);
			g2.drawRect(pos - 4, h - 14, 8, 8);
			// Rows of width 7, 5, 3 and 1 stack into a small upward-pointing triangle above the
			// swatch.
			g2.drawLine(pos - 3, h - 15, pos + 3, h - 15);
			g2.drawLine(pos - 2, h - 16, pos + 2, h - 16);
			g2.drawLine(pos - 1, h - 17, pos + 1, h - 17);
			g2.drawLine(pos, h - 18, pos, h - 18);
		}
	}
}

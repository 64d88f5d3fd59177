/*
 * Draws flows between ordered stops as half-circle arcs above a horizontal row of stop markers.
 * The data is a matrix whose row i, column j (j > i) holds the flow from stop i to stop j. setData
 * stores the matrix and runs preprocessData, which fills the shared stopCount, maxValue, inFlows
 * and outFlows fields that getPaintedSize, paint and the arc drawers read, so those fields are
 * only valid after setData. paint lays out the stops, then draws the arcs (overlapping or side by
 * side), the stop circles, the optional totals, the labels and the title, in that order, so later
 * items paint over earlier ones. Every setter stores its value and notifies change listeners.
 */
package com.welrania.scharts.matrixflow;

import com.welrania.scharts.api.AbstractSChart;
import com.welrania.scharts.api.SChart;
import com.welrania.scharts.api.SChartChangeEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;

/**
 * This uses a matrix to draw linear flow graphics for N stops. The matrix has columns and rows for every stop.
 * Each entry in the matrix lists the flow from the stop in the respective row to the stop in the column.
 * Only half of the matrix is used for drawing.
 */
public class MatrixLinearFlowChart extends AbstractSChart {

	private String title = null;
	private String subtitle = null;
	private String[] labels = new String[0];
	private String[] sublabels = new String[0];

	/**
	 * Row index is the source stop and column index the target. Only entries above the diagonal
	 * (column greater than row) are drawn, summed or used for the maximum, and rows may have
	 * different lengths.
	 */
	private double[][] data = new double[0][0];

	/**
	 * Horizontal padding added to the painted width; paint uses half of it as the left margin for
	 * 45-degree labels.
	 */
	private int bordersX = 30;
	/**
	 * Pixel gap between neighbouring stops, so an arc from stop i to stop j has a diameter of (j -
	 * i) * dist.
	 */
	private int dist = 50;

	/**
	 * Stroke width in pixels of a flow equal to the scaling maximum, with smaller flows scaled
	 * linearly. For example, with a maximum of 10, a flow of 5 gets width 15.
	 */
	private final static float maxLineWidth = 30;
	private int totalsOffset = 15;
	private int labelOffset = 50;
	private int sublabelOffset = 60;
	private int pointRadius = 3;

	/**
	 * NaN means strokes are scaled by the largest flow in the data; any other value replaces that
	 * maximum in getMaxValue.
	 */
	private double customMaxValue = Double.NaN;

	// from preprocess:
	private double maxValue = 0.01;
	/**
	 * Sum of flows entering each stop, indexed by target column, with length stopCount.
	 */
	private double[] inFlows = new double[0];
	/**
	 * Sum of flows leaving each stop, indexed by source row, with length stopCount.
	 */
	private double[] outFlows = new double[0];
	/**
	 * Length of the longest matrix row, which sets how many stops are laid out.
	 */
	private int stopCount = 0;
	/**
	 * Label angle in degrees. At 0, labels are horizontal; negative values right-align the text so
	 * it ends at the stop, and positive values start the text at the stop.
	 */
	private int labelRotation = 0;

	private Font titleFont;
	private Font subtitleFont;
	private Font totalsFont;
	private Font labelsFont;
	private Font sublabelsFont;
	private Color titleColor = Color.BLACK;
	private Color subtitleColor = Color.BLACK;
	private Color totalsColor = Color.BLACK;
	private Color labelsColor = Color.BLACK;
	private Color sublabelsColor = Color.BLACK;
	private Color backgroundColor = null;

	/**
	 * When non-null, arcs and total markers use this single color and the gradient colors are
	 * ignored.
	 */
	private Color constantColor = null;
	/**
	 * Color at the source end of each arc and of the out-flow total markers.
	 */
	private Color gradientColor1 = Color.red;
	/**
	 * Color at the target end of each arc and of the in-flow total markers.
	 */
	private Color gradientColor2 = Color.yellow;
	/**
	 * Optional color at the halfway point of each arc; a non-null value selects the three-color
	 * LinearGradientPaint branch.
	 */
	private Color gradientColor3 = null;

	private boolean showTotals = false;
	/**
	 * True draws each arc between stop centres, so arcs sharing a stop overlap; false offsets them
	 * side by side.
	 */
	private boolean overlapFlows = true;
	private boolean showSublabels = true;

	/**
	 * Derives every font from the default SansSerif font: the title is twice its size and bold,
	 * the subtitle is bold, and totals and sublabels are at 80 percent.
	 */
	public MatrixLinearFlowChart()
	{
		Font baseFont = Font.decode("SansSerif"); // $NON-NLS-1$
		titleFont = baseFont.deriveFont(2.0f * baseFont.getSize2D()).deriveFont(Font.BOLD);
		subtitleFont = baseFont.deriveFont(Font.BOLD);
		totalsFont = baseFont.deriveFont(0.8f * baseFont.getSize2D());
		labelsFont = baseFont;
		sublabelsFont = baseFont.deriveFont(0.8f * baseFont.getSize2D());
	}

	/**
	 * Adds up the plot (width (stopCount - 1) * dist and half that as height, the radius of the
	 * widest arc), the rotated label box, labelOffset, the title and subtitle lines, and bordersX.
	 * For example, 5 stops at dist 50 give a 200 x 100 plot, and a 100 px widest label at 45
	 * degrees adds about 71 px in each direction. Title and subtitle only widen the result when
	 * they are wider than the plot plus labels.
	 */
	@Override
	public SChart.ChartSize getPaintedSize(Graphics2D g)
	{
		SChart.ChartSize chartSize = new SChart.ChartSize();

		// diagram size
		int stopCount = this.stopCount;
		int plotWidth = (stopCount - 1) * dist;
		int plotHeight = (int)(plotWidth / 2.0);
		chartSize.width += plotWidth;
		chartSize.height += plotHeight;

		// label sizes
		FontMetrics labelsMetrics = g.getFontMetrics(labelsFont);
		FontMetrics sublabelsMetrics = g.getFontMetrics(sublabelsFont);

		int maxLabelLength = 0;
		for (String label : labels) {
			maxLabelLength = Math.max(maxLabelLength, labelsMetrics.stringWidth(label));
		}
		if (showSublabels) {
			for (String sublabel : sublabels) {
				maxLabelLength = Math.max(maxLabelLength, sublabelsMetrics.stringWidth(sublabel));
			}
		}
		// Projects the longest label onto both axes for the current rotation; at 0 degrees this
		// gives the full length as width and 0 as height.
		int labelWidth = (int)Math.abs(Math.round(maxLabelLength
				* Math.cos(labelRotation / 180.0 * Math.PI)));
		int labelHeight = (int)Math.abs(Math.round(maxLabelLength
				* Math.sin(labelRotation / 180.0 * Math.PI)));

		// Unrotated labels need one text line each for label and sublabel, which the sine term
		// gives as zero.
		if (labelRotation == 0) {
			labelHeight += labelsMetrics.getAscent() + labelsMetrics.getDescent()
					+ labelsMetrics.getLeading();
			if (showSublabels) {
				labelHeight += sublabelsMetrics.getAscent() + sublabelsMetrics.getDescent()
						+ sublabelsMetrics.getLeading();
			}
		}

		chartSize.width += labelWidth;
		chartSize.height += labelHeight;
		chartSize.height += labelOffset;

		if (title != null) {
			FontMetrics titleMetrics = g.getFontMetrics(titleFont);
			chartSize.height += titleMetrics.getAscent() + titleMetrics.getDescent()
					+ titleMetrics.getLeading();
			chartSize.width = Math.max(chartSize.width, titleMetrics.stringWidth(title));
		}

		if (subtitle != null) {
			FontMetrics subtitleMetrics = g.getFontMetrics(subtitleFont);
			chartSize.height += subtitleMetrics.getAscent() + subtitleMetrics.getDescent()
					+ subtitleMetrics.getLeading();
			chartSize.width = Math.max(chartSize.width, subtitleMetrics.stringWidth(subtitle));
		}

		chartSize.width += bordersX;
		return chartSize;
	}

	@Override
	public void paint(Graphics2D g, int width, int height)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		if (backgroundColor != null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		g.setColor(Color.BLACK);

		// draw diagram
		int usedWidth = width;
		int plotWidth = (stopCount - 1) * dist;
		// Centres the plot horizontally at 0 degrees: with width 400 and plotWidth 200, borderX is
		// 100 and the stops sit at 100, 150, ... 300. At 45 degrees the left margin is half of
		// bordersX, and at -45 degrees the spare width minus half of bordersX goes to the left,
		// where those labels extend.
		int borderX = usedWidth - plotWidth;
		if (labelRotation == 45) {
			borderX = bordersX / 2;
		} else if (labelRotation == -45) {
			borderX -= bordersX / 2;
		} else {
			borderX /= 2;
		}

		// This local count, like the fields inFlows and outFlows, comes from preprocessData, so
		// it matches the longest row.
		int stopCount = this.stopCount;
		int[] stopXs = new int[stopCount];
		for (int i = 0; i < stopCount; i++) {
			stopXs[i] = borderX + i * dist;
		}

		int stopY = 0;

		// move y down
		stopY += (int)(plotWidth / 2.0);
		if (title != null) {
			FontMetrics titleMetrics = g.getFontMetrics(titleFont);
			stopY += titleMetrics.getAscent() + titleMetrics.getDescent() + titleMetrics.getLeading();
		}
		if (subtitle != null) {
			FontMetrics subtitleMetrics = g.getFontMetrics(subtitleFont);
			stopY += subtitleMetrics.getAscent() + subtitleMetrics.getDescent()
					+ subtitleMetrics.getLeading();
		}

		// draw flow arcs
		if (overlapFlows) {
			drawOverlappingArcs(g, stopXs, stopY);
		} else {
			drawNonOverlappingArcs(g, stopXs, stopY);
		}

		// draw stop circles
		{
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f));
			// Fills each circle white, then outlines it in black in a second pass; each circle has
			// radius pointRadius and is centred on its stop.
			g.setColor(new Color(0xFFFFFFFF));
			for (int i = 0; i < stopCount; i++) {
				g.fillOval(stopXs[i] - pointRadius, stopY - pointRadius, 2 * pointRadius, 2
						* pointRadius);
			}
			g.setColor(new Color(0xFF000000));
			for (int i = 0; i < stopCount; i++) {
				g.drawOval(stopXs[i] - pointRadius, stopY - pointRadius, 2 * pointRadius, 2
						* pointRadius);
			}
		}

		// draw from/to totals
		if (showTotals) {
			g.setFont(totalsFont);
			g.setColor(totalsColor);
			FontMetrics metrics = g.getFontMetrics();
			int ascent = metrics.getAscent();
			// Scales the marker triangle to two thirds of the ascent; for example, an ascent of 12
			// gives 8 px.
			ascent = (ascent / 3) * 2;
			for (int i = 0; i < this.stopCount; i++) {
				// The in-flow total goes on the first line, totalsOffset below the stops, with a
				// downward triangle in the target-end color. Double.toString gives values such as
				// "5.0", which are trimmed to "5".
				String str = Double.toString(inFlows[i]);
				if (str.endsWith(".0")) { // cut off .0 //$NON-NLS-1$
					str = str.substring(0, str.length() - 2);
				}
				int strW = metrics.stringWidth(str) + ascent * 2;
				// Centres the triangle plus text on the stop; the text starts two triangle widths
				// after pos, leaving a gap after the triangle.
				int pos = (int)(stopXs[i] - strW / 2.0f);

				g.setColor(constantColor == null ? gradientColor2 : constantColor);
				g.fillPolygon(new int[] { pos, pos + ascent, pos + ascent / 2 }, new int[] {
						stopY + totalsOffset - ascent, stopY + totalsOffset - ascent,
						stopY + totalsOffset }, 3);

				g.setColor(totalsColor);
				g.drawString(str, pos + 2 * ascent, stopY + totalsOffset);

				// The out-flow total goes one font height lower, with an upward triangle in the
				// source-end color.
				str = Double.toString(outFlows[i]);
				if (str.endsWith(".0")) { // cut off .0 //$NON-NLS-1$
					str = str.substring(0, str.length() - 2);
				}
				strW = metrics.stringWidth(str) + ascent * 2;
				pos = (int)(stopXs[i] - strW / 2.0f);

				g.setColor(constantColor == null ? gradientColor1 : constantColor);
				g.fillPolygon(new int[] { pos, pos + ascent, pos + ascent / 2 }, new int[] {
						stopY + totalsOffset + metrics.getHeight(),
						stopY + totalsOffset + metrics.getHeight(),
						stopY + totalsOffset + metrics.getHeight() - ascent }, 3);

				g.setColor(totalsColor);
				g.drawString(str, pos + 2 * ascent, stopY + totalsOffset + metrics.getHeight());

			}
		}

		// draw stop labels
		g.setFont(labelsFont);
		// Both metrics are captured once so the loops can measure text while switching fonts.
		FontMetrics metrics = g.getFontMetrics();
		g.setFont(sublabelsFont);
		FontMetrics submetrics = g.getFontMetrics();

		// The loops run over labels.length and index stopXs by the same i, so a labels array
		// longer than stopCount indexes past stopXs. Sublabels are drawn only where an entry
		// exists.
		if (labelRotation == 0) {
			for (int i = 0; i < labels.length; i++) {
				g.setFont(labelsFont);
				g.setColor(labelsColor);
				int strW = metrics.stringWidth(labels[i]);
				g.drawString(labels[i], stopXs[i] - strW / 2.0f, stopY + labelOffset);

				if (showSublabels && sublabels.length > i) {
					g.setFont(sublabelsFont);
					g.setColor(sublabelsColor);
					strW = submetrics.stringWidth(sublabels[i]);
					g.drawString(sublabels[i], stopXs[i] - strW / 2.0f, stopY + sublabelOffset);
				}
			}
		} else {
			// Sublabels keep their vertical distance to the label inside the rotated frame. A
			// third of the label ascent shifts the anchor so the rotated text lines up with the
			// stop.
			int suboffset = sublabelOffset - labelOffset;
			int halfheight = metrics.getAscent() / 3;

			if (labelRotation < 0) {
				for (int i = 0; i < labels.length; i++) {
					g.setFont(labelsFont);
					g.setColor(labelsColor);
					int strW = metrics.stringWidth(labels[i]);
					double x = stopXs[i] + halfheight;
					double y = stopY + labelOffset;
					// Rotates around the anchor and draws the text right-aligned so it ends at the
					// anchor. It then rotates back by the same angle so later drawing uses the
					// unrotated transform.
					g.rotate(labelRotation / 180.0 * Math.PI, x, y);
					g.drawString(labels[i], (float)x - strW, (float)y);
					if (showSublabels && sublabels.length > i) {
						g.setFont(sublabelsFont);
						g.setColor(sublabelsColor);
						strW = submetrics.stringWidth(sublabels[i]);
						g.drawString(sublabels[i], (float)x - strW, (float)y + suboffset);
					}
					g.rotate(-labelRotation / 180.0 * Math.PI, x, y);
				}
			} else {
				for (int i = 0; i < labels.length; i++) {
					g.setFont(labelsFont);
					g.setColor(labelsColor);
					double x = stopXs[i] - halfheight;
					double y = stopY + labelOffset;
					// Positive angles draw the text starting at the anchor, so no string width is
					// needed.
					g.rotate(labelRotation / 180.0 * Math.PI, x, y);

					g.drawString(labels[i], (float)x, (float)y);
					if (showSublabels && sublabels.length > i) {
						g.setFont(sublabelsFont);
						g.setColor(sublabelsColor);
						g.drawString(sublabels[i], (float)x, (float)y + suboffset);
					}
					g.rotate(-labelRotation / 180.0 * Math.PI, x, y);
				}
			}
		}

		// draw title / subtitle
		int x = 20;
		if (title != null) {
			g.setFont(titleFont);
			g.setColor(titleColor);
			metrics = g.getFontMetrics();
			int strW = metrics.stringWidth(title);
			x += metrics.getAscent();
			g.drawString(title, (width - strW) / 2.0f, x);

			x += metrics.getDescent() + metrics.getLeading();
		}

		if (subtitle != null) {
			g.setFont(subtitleFont);
			g.setColor(subtitleColor);
			metrics = g.getFontMetrics();
			int strW = metrics.stringWidth(subtitle);
			x += metrics.getAscent();
			g.drawString(subtitle, (width - strW) / 2.0f, x);

			x += metrics.getDescent() + metrics.getLeading();
		}
	}

	/**
	 * Draws each positive flow above the diagonal as the upper half of a circle from the source
	 * stop centre to the target stop centre. The round-capped stroke is proportional to the flow,
	 * so arcs sharing a stop overlap there. The three branches differ only in paint: a constant
	 * color, a two-color GradientPaint from source x to target x, or a three-color
	 * LinearGradientPaint with the middle color at the halfway point.
	 */
	private void drawOverlappingArcs(Graphics2D g, int[] stopXs, int stopY)
	{
		double maxValue = getMaxValue();
		// The floor of 0.01 keeps the divisor positive, so an all-zero or negative matrix, or a
		// zero custom maximum, does not divide by zero.
		if (maxValue <= 0.01) {
			maxValue = 0.01;
		}
		float strokeFactor = (float)(maxLineWidth / maxValue);

		if (constantColor != null) {
			g.setColor(constantColor);

			for (int fromIdx = 0; fromIdx < data.length; fromIdx++) {
				final double[] flows = data[fromIdx];
				int max = flows.length;
				// The clamp keeps toIdx inside stopXs, which has stopCount entries.
				if (max > stopCount) {
					max = stopCount;
				}
				for (int toIdx = fromIdx + 1; toIdx < max; toIdx++) {
					final double f = flows[toIdx];
					if (f > 0) {
						int arcWidth = stopXs[toIdx] - stopXs[fromIdx];
						g.setStroke(new BasicStroke((float)(f) * strokeFactor, BasicStroke.CAP_ROUND,
								BasicStroke.JOIN_MITER, 10.0f));
						// Uses a bounding square of side arcWidth centred vertically on stopY, and
						// angles 0 to 180 draw its top half. For example, stop 0 at x 100 and stop
						// 2 at x 200 give arcWidth 100 and a square starting at (100, stopY - 50).
						g.drawArc(stopXs[fromIdx], stopY - arcWidth / 2, arcWidth, arcWidth, 0, 180);
					}
				}
			}
		} else if (gradientColor3 == null) {
			for (int fromIdx = 0; fromIdx < data.length; fromIdx++) {
				final double[] flows = data[fromIdx];
				int max = flows.length;
				if (max > stopCount) {
					max = stopCount;
				}
				for (int toIdx = fromIdx + 1; toIdx < max; toIdx++) {
					final double f = flows[toIdx];
					if (f > 0) {
						int arcWidth = stopXs[toIdx] - stopXs[fromIdx];

						final GradientPaint gradient = new GradientPaint(stopXs[fromIdx], 0,
								gradientColor1, stopXs[toIdx], 0, gradientColor2);
						g.setPaint(gradient);
						g.setStroke(new BasicStroke((float)(f) * strokeFactor, BasicStroke.CAP_ROUND,
								BasicStroke.JOIN_MITER, 10.0f));
						g.drawArc(stopXs[fromIdx], stopY - arcWidth / 2, arcWidth, arcWidth, 0, 180);
					}
				}
			}
		} else {
			// draw gradients with 3 colors
			for (int fromIdx = 0; fromIdx < data.length; fromIdx++) {
				final double[] flows = data[fromIdx];
				int max = flows.length;
				if (max > stopCount) {
					max = stopCount;
				}
				for (int toIdx = fromIdx + 1; toIdx < max; toIdx++) {
					final double f = flows[toIdx];
					if (f > 0) {
						int arcWidth = stopXs[toIdx] - stopXs[fromIdx];

						g.setStroke(new BasicStroke((float)(f) * strokeFactor, BasicStroke.CAP_ROUND,
								BasicStroke.JOIN_MITER, 10.0f));
						LinearGradientPaint gradient = new LinearGradientPaint(stopXs[fromIdx], 0,
								stopXs[toIdx], 0, new float[] { 0f, 0.5f, 1f }, new Color[] { gradientColor1,
										gradientColor3, gradientColor2 });
						g.setPaint(gradient);
						g.drawArc(stopXs[fromIdx], stopY - arcWidth / 2, arcWidth, arcWidth, 0, 180);
					}
				}
			}
		}
	}

	/**
	 * Places arcs that share a stop side by side instead of overlapping, using butt caps. sumOut
	 * and sumIn record the stroke width already used to the right of each source and to the left
	 * of each target, and each new arc is shifted by those sums plus half its own width. Targets
	 * are visited from farthest to nearest, so a source's widest arc sits next to its stop and
	 * narrower ones nest inside it. At each target, arcs from earlier sources land nearest the
	 * stop.
	 */
	private void drawNonOverlappingArcs(Graphics2D g, int[] stopXs, int stopY)
	{
		double maxValue = getMaxValue();
		if (maxValue <= 0.01) {
			maxValue = 0.01;
		}
		float strokeFactor = (float)(maxLineWidth / maxValue);

		double[] sumOut = new double[stopCount];
		double[] sumIn = new double[stopCount];
		if (constantColor != null) {
			// draw one-colored arcs
			g.setColor(constantColor);

			for (int fromIdx = 0; fromIdx < data.length; fromIdx++) {
				final double[] flows = data[fromIdx];
				int max = flows.length;
				if (max > stopCount) {
					max = stopCount;
				}
				for (int toIdx = max - 1; toIdx > fromIdx; toIdx--) {
					final double f = flows[toIdx];
					if (f > 0) {
						float strokeWidth = (float)(f) * strokeFactor;
						g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
								BasicStroke.JOIN_MITER, 10.0f));

						// Example: stops at 100 and 200, a 10 px arc has already left stop 100,
						// and this arc is 6 px wide. fromX is 100 + 10 + 3 = 113, and with no arc
						// yet at the target, toX is 200 - 0 - 3 = 197, so arcWidth is 84.
						double fromX = stopXs[fromIdx] + sumOut[fromIdx] + strokeWidth / 2.0f;
						double toX = stopXs[toIdx] - sumIn[toIdx] - strokeWidth / 2.0f;

						double arcWidth = toX - fromX;
						g.drawArc((int)fromX, (int)(stopY - arcWidth / 2), (int)arcWidth, (int)arcWidth,
								0, 180);
						// Advancing the sums after drawing is what keeps the next arc at the same
						// stop from covering this one.
						sumOut[fromIdx] += strokeWidth;
						sumIn[toIdx] += strokeWidth;
					}
				}
			}
		} else if (gradientColor3 == null) {
			// draw gradients with 2 colors
			for (int fromIdx = 0; fromIdx < data.length; fromIdx++) {
				final double[] flows = data[fromIdx];
				int max = flows.length;
				if (max > stopCount) {
					max = stopCount;
				}
				for (int toIdx = max - 1; toIdx > fromIdx; toIdx--) {
					final double f = flows[toIdx];
					if (f > 0) {
						float strokeWidth = (float)(f) * strokeFactor;
						g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
								BasicStroke.JOIN_MITER, 10.0f));

						double fromX = stopXs[fromIdx] + sumOut[fromIdx] + strokeWidth / 2.0f;
						double toX = stopXs[toIdx] - sumIn[toIdx] - strokeWidth / 2.0f;
						double arcWidth = toX - fromX;

						// The gradient spans the shifted arc ends rather than the stop centres, so
						// its colors match where this arc meets each stop.
						final GradientPaint gradient = new GradientPaint((float)fromX, 0, gradientColor1,
								(float)toX, 0, gradientColor2);
						g.setPaint(gradient);
						g.drawArc((int)fromX, (int)(stopY - arcWidth / 2), (int)arcWidth, (int)arcWidth,
								0, 180);
						sumOut[fromIdx] += strokeWidth;
						sumIn[toIdx] += strokeWidth;
					}
				}
			}
		} else {
			// draw gradients with 3 colors
			for (int fromIdx = 0; fromIdx < data.length; fromIdx++) {
				final double[] flows = data[fromIdx];
				int max = flows.length;
				if (max > stopCount) {
					max = stopCount;
				}
				for (int toIdx = max - 1; toIdx > fromIdx; toIdx--) {
					final double f = flows[toIdx];
					if (f > 0) {
						float strokeWidth = (float)(f) * strokeFactor;
						g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
								BasicStroke.JOIN_MITER, 10.0f));

						double fromX = stopXs[fromIdx] + sumOut[fromIdx] + strokeWidth / 2.0f;
						double toX = stopXs[toIdx] - sumIn[toIdx] - strokeWidth / 2.0f;
						double arcWidth = toX - fromX;

						// LinearGradientPaint rejects equal start and end points
						if (fromX == toX) {
							toX += 1;
						}

						LinearGradientPaint gradient = new LinearGradientPaint((float)fromX, 0,
								(float)toX, 0, new float[] { 0f, 0.5f, 1f }, new Color[] { gradientColor1,
										gradientColor3, gradientColor2 });
						g.setPaint(gradient);
						g.drawArc((int)fromX, (int)(stopY - arcWidth / 2), (int)arcWidth, (int)arcWidth,
								0, 180);
						sumOut[fromIdx] += strokeWidth;
						sumIn[toIdx] += strokeWidth;
					}
				}
			}
		}
	}

	/**
	 * Returns the custom maximum unless it is NaN; otherwise returns the largest flow found by
	 * preprocessData.
	 */
	private double getMaxValue()
	{
		if (!Double.isNaN(customMaxValue)) {
			return customMaxValue;
		}
		return maxValue;
	}

	/**
	 * Recomputes the shared derived fields from data in two passes. The first pass finds stopCount
	 * as the longest row and maxValue as the largest entry above the diagonal; the second fills
	 * fresh per-stop sum arrays of that length. Example: rows {0, 2, 3} and {0, 0, 4} give
	 * stopCount 3, maxValue 4, outFlows {5, 4, 0} and inFlows {0, 2, 7}. Unlike drawing, the sums
	 * include zero and negative entries. An empty matrix leaves stopCount 0 and maxValue 0.
	 */
	private void preprocessData()
	{
		double max = 0;
		// Resetting lets a matrix shorter than the previous one shrink the stop count.
		stopCount = 0;
		for (int outIdx = 0; outIdx < data.length; outIdx++) {
			double[] flows = data[outIdx];
			if (flows.length > stopCount) {
				stopCount = flows.length;
			}
			// Starting at outIdx + 1 skips the diagonal and the lower half of the matrix.
			for (int inIdx = outIdx + 1; inIdx < flows.length; inIdx++) {
				final double f = flows[inIdx];
				if (f > max) {
					max = f;
				}
			}
		}
		maxValue = max;

		outFlows = new double[stopCount];
		inFlows = new double[stopCount];

		for (int outIdx = 0; outIdx < data.length; outIdx++) {
			double[] flows = data[outIdx];
			for (int inIdx = outIdx + 1; inIdx < flows.length; inIdx++) {
				final double f = flows[inIdx];
				outFlows[outIdx] += f;
				inFlows[inIdx] += f;
			}
		}
	}

	/**
	 * Returns one line height for unrotated labels. For rotated labels it returns the line height
	 * plus the vertical extent of the longest label at the set angle, rounded up. It sets
	 * labelsFont on g as a side effect.
	 */
	private int calcLabelHeight(Graphics2D g)
	{
		g.setFont(labelsFont);
		FontMetrics metrics = g.getFontMetrics();

		if (labelRotation == 0) {
			return metrics.getHeight();
		} else {
			int maxLength = 0;
			for (String label : labels) {
				int l = metrics.stringWidth(label);
				if (l > maxLength) {
					maxLength = l;
				}
			}
			return (int)Math.ceil(metrics.getHeight()
					+ Math.abs(Math.sin(labelRotation / 180.0 * Math.PI)) * maxLength);
		}
	}

	/**
	 * This is the only setter that recomputes the derived fields. The array is stored by
	 * reference, so later changes to its contents are not reflected in stopCount, maxValue or the
	 * totals until setData is called again.
	 */
	public void setData(double[][] data)
	{
		this.data = data;
		preprocessData();
		informChangeListeners(new SChartChangeEvent());
	}

	/**
	 * Stores the array as given; each label is drawn under the stop with the same index.
	 */
	public void setLabels(String... labels)
	{
		this.labels = labels;
		informChangeListeners(new SChartChangeEvent());
	}

	public String[] getLabels()
	{
		return labels;
	}

	public void setSublabels(String... sublabels)
	{
		this.sublabels = sublabels;
		informChangeListeners(new SChartChangeEvent());
	}

	public String[] getSublabels()
	{
		return sublabels;
	}

	public void setBackgroundColor(Color backgroundColor)
	{
		this.backgroundColor = backgroundColor;
		informChangeListeners(new SChartChangeEvent());
	}

	/**
	 * Nulls every gradient color so only constantColor is used.
	 */
	public void setArcColor(Color color)
	{
		this.constantColor = color;
		this.gradientColor1 = null;
		this.gradientColor2 = null;
		this.gradientColor3 = null;
		informChangeListeners(new SChartChangeEvent());
	}

	/**
	 * Clears constantColor and the middle color, which selects the two-color gradient branch.
	 */
	public void setArcGradient(Color outFlowColor, Color inFlowColor)
	{
		this.gradientColor1 = outFlowColor;
		this.gradientColor2 = inFlowColor;
		this.gradientColor3 = null;
		this.constantColor = null;
		informChangeListeners(new SChartChangeEvent());
	}

	/**
	 * middleColor goes to gradientColor3 at the halfway point, and inFlowColor goes to
	 * gradientColor2 at the target end.
	 */
	public void setArcGradient(Color outFlowColor, Color middleColor, Color inFlowColor)
	{
		this.gradientColor1 = outFlowColor;
		this.gradientColor2 = inFlowColor;
		this.gradientColor3 = middleColor;
		this.constantColor = null;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setTitleFont(Font font)
	{
		titleFont = font;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setSubtitleFont(Font font)
	{
		subtitleFont = font;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setTotalsFont(Font font)
	{
		totalsFont = font;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setLabelFont(Font font)
	{
		labelsFont = font;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setSublabelFont(Font font)
	{
		sublabelsFont = font;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setTitleColor(Color color)
	{
		titleColor = color;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setSubtitleColor(Color color)
	{
		subtitleColor = color;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setTotalsColor(Color color)
	{
		totalsColor = color;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setLabelColor(Color color)
	{
		labelsColor = color;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setSublabelColor(Color color)
	{
		sublabelsColor = color;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setTitle(String title)
	{
		this.title = title;
		informChangeListeners(new SChartChangeEvent());
	}

	public String getTitle()
	{
		return title;
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
		informChangeListeners(new SChartChangeEvent());
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public void setTotalsOffset(int offset)
	{
		this.totalsOffset = offset;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setLabelOffset(int offset)
	{
		this.labelOffset = offset;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setSublabelOffset(int offset)
	{
		this.sublabelOffset = offset;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setPointRadius(int radius)
	{
		pointRadius = radius;
		informChangeListeners(new SChartChangeEvent());
	}

	/**
	 * x becomes bordersX, which getPaintedSize uses and paint uses for its 45-degree margins.
	 */
	public void setInsets(int x, int y)
	{
		bordersX = x;
		informChangeListeners(new SChartChangeEvent());
	}

	/**
	 * Pass Double.NaN to go back to scaling by the data's own maximum. Values at or below 0.01 are
	 * raised to 0.01 when drawing.
	 */
	public void setCustomMaxValue(double maxValue)
	{
		this.customMaxValue = maxValue;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setShowTotals(boolean showTotals)
	{
		this.showTotals = showTotals;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setOverlapping(boolean overlap)
	{
		this.overlapFlows = overlap;
		informChangeListeners(new SChartChangeEvent());
	}

	/**
	 * paint treats 45 and -45 specially when placing stops; other angles keep the centred layout
	 * but still rotate the labels.
	 */
	public void setLabelRotation(int degree)
	{
		this.labelRotation = degree;
		informChangeListeners(new SChartChangeEvent());
	}

	public void setShowSublabels(boolean showSublabels)
	{
		this.showSublabels = showSublabels;
		informChangeListeners(new SChartChangeEvent());
	}

}

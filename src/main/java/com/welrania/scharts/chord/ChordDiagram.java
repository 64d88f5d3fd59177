package com.welrania.scharts.chord;

import com.welrania.scharts.api.AbstractSChart;
import com.welrania.scharts.api.SChartChangeEvent;
import com.welrania.utils.collections.ArrayUtils;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.Arrays;

public class ChordDiagram extends AbstractSChart {
	
	
	private static final Color GRAY = new Color(128, 128, 128, 128);

	// data
	private double[][] data = new double[0][0];
	
	private Color[] colors = new Color[0];
	
	// active (enabled) groups and their number
	private boolean[] activeGroups = null;
	private int activeGroupCount = 0;
	
	private double[][] dataInOutSums = null;
	
	private double dataSum = 0;
	
	// annotations
	private String title = null;
	private String subtitle = null;
	private String[] labels = null;
	
	// appearance
	private Font titleFont;
	private Font subtitleFont;
	private Font labelFont;
	
	private Color titleColor = Color.BLACK;
	private Color subtitleColor = Color.BLACK;
	private Color labelColor = Color.BLACK;

	private Color backgroundColor = null;
	
	private boolean useColors = true;
	
	private boolean showNumbers = false;
	
	
	
	// borders
	private int bordersX = 30;
	
	
	// gap size in [0..100]
	private int gapSize = 10;
	
	
	
	private float[][] incomingSymbol = null;
	private float incomingSymbolSize = 1.f;
	
	private float[][] outgoingSymbol = null;
	private float outgoingSymbolSize = 1.f;
	
	
	
	public ChordDiagram() {
		super();
		
		Font baseFont = Font.decode("SansSerif");
		this.titleFont = baseFont.deriveFont(2f * baseFont.getSize2D()).deriveFont(Font.BOLD);
		this.subtitleFont = baseFont.deriveFont(Font.BOLD);
		this.labelFont = baseFont;
	}
	
	@Override
	public void paint(Graphics2D g, int width, int height) {
		
		// Antialiasing
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		// Better quality
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		
		// background color
		if (this.backgroundColor != null) {
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, width, height);
		}
		
		
		FontMetrics metrics = null;
		
		g.setColor(Color.BLACK);
		
		
		
		
		
		// inner width without (inner) borders
		int availWidth = width - 2 * this.bordersX;
		
		// inner height without (inner + outer) borders
		int availHeight = height - 2 * this.bordersX;
		
		
		// title height is only needed, if title is set
		boolean hasTitle = (this.title != null);
		// A font height is only subtracted when the text exists. The circle is then shifted down
		// by this amount.
		int titleHeight = (hasTitle)? g.getFontMetrics(this.titleFont).getHeight() : 0;
		
		// subtitle height is only needed, if subtitle is set
		boolean hasSubtitle = (this.subtitle != null);
		int subtitleHeight = (hasSubtitle)? g.getFontMetrics(this.subtitleFont).getHeight() : 0;
		
		availHeight -= titleHeight;
		availHeight -= subtitleHeight;
		
		
		// required chart width
		int usedWidth = availWidth;
		
		// required chart height
		int usedHeight = availHeight;
		
		// x position of the chart's border
		int borderX = (width - usedWidth) / 2;
		
		// y position of the chart's border
		int borderY = (height - usedHeight) / 2 + titleHeight + subtitleHeight;
		// borderY is clamped so the chart does not start above the component when it is very
		// small.
		if (borderY < 0) {
			borderY = 0;
		}

		boolean hasLabels = (this.labels != null);
		int labelH = this.calcLabelHeight(g);
		
		// middle point of the diagram
		int centerX = borderX + usedWidth / 2;
		int centerY = borderY + usedHeight / 2;
		
		// diagram diameter
		int diameter = Math.min(usedWidth, usedHeight);
		
		// enough space for labels
		if (hasLabels) {
			// Room for one text line is reserved on each side of the circle for labels, and
			// another for numbers when they are shown.
			diameter -= 2 * labelH;
		}
		
		// enough space for numbers
		if (this.showNumbers) {
			diameter -= 2 * labelH;
		}
		
		// set outer radius
		int outerRadius = diameter / 2;
		
		// outer wedges width
		float outerWidth = 15;
		
		// inner radius, aligned to outer radius
		float innerRadius = outerRadius - outerWidth - 2;

		
		
		
		
		
		
		
		
		// number of groups to display
		int groupCount = this.data.length;
		
		// size of space between the wedges as a percentage (0..1)
		double gapShare = gapSize / 100.d;
		
		// size of space within one wedge (0..1)
		double minorGapShare = .02d;
		
		// size of the wedge groups gaps in units, scaled by (1 - gapShare)
		double gapsUnits = gapShare * this.dataSum;
		
		// size of the minor gaps in units
		double minorGapsUnits = minorGapShare * this.dataSum / (1 - minorGapShare);
		
		// full circle sized diagram
		double totalUnits = (1 - gapShare) * (this.dataSum + minorGapsUnits) + gapsUnits;
		
		
		// calculate the radians per unit
		double radPerUnit = 2.d * Math.PI * (1 - gapShare) / totalUnits;
		

		// calculate sizes of gaps
		// per gap
		double singleGapUnits = gapsUnits / activeGroupCount;
		// activeGroupCount is zero when no group is active. Both divisions then give NaN or
		// Infinity, but no group is drawn in that case.
		double singleMinorGapUnits = minorGapsUnits / activeGroupCount;
		
		double radSingleGap = singleGapUnits * 2.d * Math.PI / totalUnits;
		double radSingleMinorGap = singleMinorGapUnits * radPerUnit;
		
		
		
		
		// for each group, store the starting
		// radians and the length (central angle)
		double[] groupArcStarts = new double[groupCount];
		double[] groupArcSizes = new double[groupCount];
		
		double arcStart = 0;
		
		// compute arc positions of all groups
		for (int group = 0; group < groupCount; group++) {
			
			// skip inactive groups
			if (!this.activeGroups[group]) {
				continue;
			}

			// size of the all incoming connections (arc length)
			double incoming = dataInOutSums[group][0];
			
			// size of the all outgoing connections (arc length)
			double outgoing = dataInOutSums[group][1];
			
			// size of the arc in radians
			double arcSizeRad = (incoming + outgoing) * radPerUnit + radSingleMinorGap;
			
			// store
			groupArcStarts[group] = arcStart;
			groupArcSizes[group] = arcSizeRad;
			
			// No gap is added before the first active group. The circle closes with the gap that
			// follows the last active group, so the gaps sum to the full gapsUnits.
			arcStart = arcStart + arcSizeRad + radSingleGap;
		}
		
		
		
		
		
		
		// for each group store absolute (relative to the circle's middle point)
		// radian starting positions of the arcs belonging to the wedge,
		// indexed as [source][target]
		double[][] inConnectionArcStarts = new double[groupCount][groupCount];
		double[][] outConnectionArcStarts = new double[groupCount][groupCount];
		
		
		// calculate positions of arcs
		// for (final) drawing a wedge of a group
		for (int group = 0; group < groupCount; group++) {
			
			// skip inactive groups
			if (!this.activeGroups[group]) {
				continue;
			}
			
			// start position in radians
			double deg = groupArcStarts[group];
			
			// count-down iteration over the group offsets
			for (int group2 = groupCount - 1; group2 >= 0; group2--) {
				
				// absolute group index for the currently inspected group
				int group2norm = (group + group2) % groupCount;  
				
				// actual data value for the current group combination
				double value = data[group2norm][group];
				
				// Starts are stored for inactive partners too. Only the ribbon loop skips them,
				// but their sizes are still counted, because dataInOutSums includes values from
				// inactive rows and columns.
				inConnectionArcStarts[group2norm][group] = deg;
				
				
				// calculate the radian size for the current value
				double arcSize = value * radPerUnit;

				// goto next arc
				deg += arcSize;
			}
			
			// minor gap between incoming and outgoing arcs
			deg += radSingleMinorGap;
			
			// count-down iteration over the group offsets
			for (int group2 = groupCount - 1; group2 >= 0; group2--) {

				// absolute group index for the currently inspected group
				int group2norm = (group + group2) % groupCount;  
				
				// actual data value for the current group combination
				double value = data[group][group2norm];
				
				// Outgoing slots begin after the incoming section plus the minor gap. This matches
				// how the outgoing wedge is drawn further down.
				outConnectionArcStarts[group][group2norm] = deg;
				
				
				// calculate the radian size for the current value
				double arcSize = value * radPerUnit;
				// goto next arc
				deg += arcSize;
			}
			
		}
		
		
		// Default colors are generated for every group. Given colors override them by index, and
		// null entries keep the default.
		Color[] colors = ColorUtils.createColors(groupCount);
		
		// if defined, use given colors rather than default ones
		if (this.colors != null) {
			int len = this.colors.length;
			if (len > groupCount) {
				len = groupCount;
			}
			
			for (int i = 0; i < len; i++) {
				if (this.colors[i] != null) {
					colors[i] = this.colors[i];
				}
			}
		}
		
		// drawing of the wedges
		for (int group = 0; group < groupCount; group++) {
			
			// skip inactive groups
			if (!this.activeGroups[group]) {
				continue;
			}

			
			// set initial color of current group
			g.setColor((this.useColors)? colors[group] : GRAY);
			
			
			// start of the wedge
			double arcStart1 = groupArcStarts[group];
			
			// size of the all incoming connections (arc length)
			double incoming = dataInOutSums[group][0];
			
			// size of the all outgoing connections (arc length)
			double outgoing = dataInOutSums[group][1];
			
			double incomingArcSizeRad = incoming * radPerUnit;
			double outgoingArcSizeRad = outgoing * radPerUnit;
			
			
			// draw wedge including incoming
			
			double outerRadiusInner = (outerRadius - outerWidth);
			
			double[] innerArc = getCubicBezierControlPointsForArc(centerX, centerY, outerRadiusInner, outerRadiusInner, 0, arcStart1, arcStart1 + incomingArcSizeRad);
			double[] outerArc = getCubicBezierControlPointsForArc(centerX, centerY, outerRadius, outerRadius, 0, arcStart1, arcStart1 + incomingArcSizeRad);
			
			GeneralPath shape = new GeneralPath();
			shape.moveTo( outerArc[0], outerArc[1] );				// start outer arc
			shape.curveTo( outerArc[2], outerArc[3], outerArc[4], outerArc[5], outerArc[6], outerArc[7]);	// drawOuter arc
			shape.lineTo( innerArc[6], innerArc[7] );				// line to inner arc
			shape.curveTo( innerArc[4], innerArc[5], innerArc[2], innerArc[3], innerArc[0], innerArc[1]);	// drawInner arc
			shape.lineTo( outerArc[0], outerArc[1] );				// line back to outer arc's start point
			
			g.fill(shape);
			
			
			
			// draw the incoming symbol in the middle of the wedge part
			if (this.incomingSymbol != null) {
				
				
				// middle point of this arc
				double positionOnArc = arcStart1 + incomingArcSizeRad / 2;
				
				double xx = centerX + ((double) outerRadius - (double) outerWidth / 2) * Math.cos(positionOnArc);
				double yy = centerY + ((double) outerRadius - (double) outerWidth / 2) * Math.sin(positionOnArc);
				
				// draw symbol
				g.setColor(Color.WHITE);
				
				
				AffineTransform t = g.getTransform();
				
				g.translate(xx, yy);
				// The symbol's local y axis is rotated to point along the tangent of the arc at
				// its midpoint.
				g.rotate(positionOnArc - Math.PI / 2);
				
				
				Path2D.Double polygon = new Path2D.Double();
				polygon.moveTo(incomingSymbol[0][0] * this.incomingSymbolSize, incomingSymbol[0][1] * this.incomingSymbolSize);
				
				for (int i = 1; i < incomingSymbol.length; i++) {
					polygon.lineTo(incomingSymbol[i][0] * this.incomingSymbolSize, incomingSymbol[i][1] * this.incomingSymbolSize);
				}
				
				// Close path
				polygon.lineTo(incomingSymbol[0][0] * this.incomingSymbolSize, incomingSymbol[0][1] * this.incomingSymbolSize);
				
				g.fill(polygon);
				// The saved transform is restored, so the translate and rotate do not accumulate
				// across groups.
				g.setTransform(t);
				
			}
			
			
			
			
			// continue with outgoing

			arcStart1 += incomingArcSizeRad + radSingleMinorGap;
			
			
			// set initial color of current group
			g.setColor((this.useColors)? colors[group] : GRAY);
			
			
			// draw wedge including outgoing
			innerArc = getCubicBezierControlPointsForArc(centerX, centerY, outerRadiusInner, outerRadiusInner, 0, arcStart1, arcStart1 + outgoingArcSizeRad);
			outerArc = getCubicBezierControlPointsForArc(centerX, centerY, outerRadius, outerRadius, 0, arcStart1, arcStart1 + outgoingArcSizeRad);
			
			shape = new GeneralPath();
			shape.moveTo( outerArc[0], outerArc[1] );				// start outer arc
			shape.curveTo( outerArc[2], outerArc[3], outerArc[4], outerArc[5], outerArc[6], outerArc[7]);	// drawOuter arc
			shape.lineTo( innerArc[6], innerArc[7] );				// line to inner arc
			shape.curveTo( innerArc[4], innerArc[5], innerArc[2], innerArc[3], innerArc[0], innerArc[1]);	// drawInner arc
			shape.lineTo( outerArc[0], outerArc[1] );				// line back to outer arc's start point

			g.fill(shape);
			
			
			
			
			

			// draw the outgoing symbol in the middle of the wedge part
			if (this.outgoingSymbol != null) {
				
				
				// middle point of this arc
				double positionOnArc = arcStart1 + outgoingArcSizeRad / 2;
				
				double xx = centerX + ((double) outerRadius - (double) outerWidth / 2) * Math.cos(positionOnArc);
				double yy = centerY + ((double) outerRadius - (double) outerWidth / 2) * Math.sin(positionOnArc);
				
				// draw symbol
				g.setColor(Color.WHITE);
				
				
				AffineTransform t = g.getTransform();
				
				g.translate(xx, yy);
				g.rotate(positionOnArc - Math.PI / 2);
				
				
				Path2D.Double polygon = new Path2D.Double();
				polygon.moveTo(outgoingSymbol[0][0] * this.outgoingSymbolSize, outgoingSymbol[0][1] * this.outgoingSymbolSize);
				
				for (int i = 1; i < outgoingSymbol.length; i++) {
					polygon.lineTo(outgoingSymbol[i][0] * this.outgoingSymbolSize, outgoingSymbol[i][1] * this.outgoingSymbolSize);
				}
				
				// Close path
				polygon.lineTo(outgoingSymbol[0][0] * this.outgoingSymbolSize, outgoingSymbol[0][1] * this.outgoingSymbolSize);
				
				g.fill(polygon);
				g.setTransform(t);
				
			}
			
		}
		
		
		
		
		
		
		
		
		
		// drawing of inner segments (relations)
		
		
		// draw all relations
		for (int group = 0; group < groupCount; group++) {
			
			// skip inactive groups
			if (!this.activeGroups[group]) {
				continue;
			}
			
			for (int group2 = 0; group2 < groupCount; group2++) {
				
				// skip inactive groups
				if (!this.activeGroups[group2]) {
					continue;
				}
				
				// skip empty data
				double value = data[group][group2];
				// Zero, negative and NaN values are skipped.
				if (!(value > 0)) {
					continue;
				}
				
				
				// A ribbon takes the color of its target group.
				Color color = colors[group2];
				
				// draw inner segment
				// alpha 0..255, 0 completely transparent, 255 completely opaque
				// alpha value is half of the group color's one
				color = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 2);
				
				g.setColor((this.useColors)? color : GRAY);
				
				
				// radian size (angular size) of the current [group -> group2] arc
				double size = value * radPerUnit;
				
				g.setStroke(new BasicStroke(1f));
				
				
				// drawing inner segments
				// two arcs are connected by quadratic beziers
				double fromArcStart = outConnectionArcStarts[group][group2];
				// Both ends are indexed [source][target]. The ribbon starts on the source's
				// outgoing slot and ends on the target's incoming slot.
				double toArcStart   = inConnectionArcStarts[group][group2];
				
				double[] from = getCubicBezierControlPointsForArc(centerX, centerY, innerRadius, innerRadius, 0, fromArcStart, fromArcStart + size);
				// The target arc is traced from end to start, so the closed path runs around the
				// ribbon in one direction: source arc, curve through the center, target arc, curve
				// back.
				double[] to   = getCubicBezierControlPointsForArc(centerX, centerY, innerRadius, innerRadius, 0, toArcStart + size, toArcStart);

				GeneralPath shape = new GeneralPath();
				shape.moveTo(from[0], from[1]);
				shape.quadTo(centerX, centerY, to[0], to[1]); 				// to arc's start
				shape.curveTo(to[2], to[3], to[4], to[5], to[6], to[7]);	// drawing arc
				shape.quadTo(centerX, centerY, from[6], from[7]); 			// from arc's end
				shape.curveTo(from[4], from[5], from[2], from[3], from[0], from[1]);
				
				
				g.fill(shape);
				
				// draw white border
				g.setColor(Color.WHITE);
				g.draw(shape);

			}
			
		}
		
		
		
		
		
		
		// Label
		
		// offset of the labels from the wedge
		int labelOffset = 4;
		
		if (this.showNumbers) {
			
			
			g.setFont(this.labelFont);
			g.setColor(this.labelColor);
			
			// draw values in and out
			for (int group = 0; group < groupCount; group++) {
				
				// skip inactive groups
				if (!this.activeGroups[group]) {
					continue;
				}
				
				// start of the wedge
				double arcStart1 = groupArcStarts[group];
				
				// size of the all incoming connections (arc length)
				double incoming = dataInOutSums[group][0];
				
				// size of the all outgoing connections (arc length)
				double outgoing = dataInOutSums[group][1];
				
				double incomingArcSizeRad = incoming * radPerUnit;
				double outgoingArcSizeRad = outgoing * radPerUnit;

				// mid position of incoming wedge
				double positionOnArc = arcStart1 + incomingArcSizeRad / 2;
				
				double xx = centerX + ((double) outerRadius + labelOffset) * Math.cos(positionOnArc);
				double yy = centerY + ((double) outerRadius + labelOffset) * Math.sin(positionOnArc);
				
				// drawing incoming value
				String number = Integer.toString( (int) Math.round(incoming));
				
				drawRotatedCenteredString(g, number, xx, yy, positionOnArc + Math.PI / 2);
				
				
				// continue with outgoing
				arcStart1 += incomingArcSizeRad + radSingleMinorGap;
				
				// mid position of outgoing wedge
				positionOnArc = arcStart1 + outgoingArcSizeRad / 2;
				
				xx = centerX + ((double) outerRadius + labelOffset) * Math.cos(positionOnArc);
				yy = centerY + ((double) outerRadius + labelOffset) * Math.sin(positionOnArc);
				
				// drawing outgoing value
				number = Integer.toString( (int) Math.round(outgoing));
				
				drawRotatedCenteredString(g, number, xx, yy, positionOnArc + Math.PI / 2);
				
			}
			
			// update label offset, so labels
			// appear on the outside of the numbers
			labelOffset += labelH;
		}
		
		
		
		if (this.labels != null) {
			
			g.setFont(this.labelFont);
			g.setColor(this.labelColor);
			
			for (int group = 0; group < groupCount; group++) {
				
				// skip inactive groups
				if (!this.activeGroups[group]) {
					continue;
				}
				
				String label = this.labels[group];

				if (label == null) {
					continue;
				}
				
				
				// A label is centered on the whole group arc, minor gap included.
				double rad = groupArcStarts[group] + groupArcSizes[group]/2;
				
				double x = centerX + ((double) outerRadius + labelOffset) * Math.cos(rad);
				double y = centerY + ((double) outerRadius + labelOffset) * Math.sin(rad);
				
				drawRotatedCenteredString(g, label, x, y, rad + Math.PI / 2);
			}
		}
		
		
		
		int x = 20;
		
		// Draw title
		if (this.title != null) {
			
			g.setFont(this.titleFont);
			g.setColor(this.titleColor);
			
			metrics = g.getFontMetrics();
			
			int strW = metrics.stringWidth(this.title);
			// Text is drawn at its baseline, so the ascent is added before drawing and the descent
			// plus leading afterwards.
			x += metrics.getAscent();
			
			g.drawString(this.title, (width - strW) / 2f, x);
			
			x += metrics.getDescent() + metrics.getLeading();
		}
		
		// Draw subtitle
		if (this.subtitle != null) {
			
			g.setFont(this.subtitleFont);
			g.setColor(this.subtitleColor);
			
			metrics = g.getFontMetrics();
			
			int strW = metrics.stringWidth(this.subtitle);
			x += metrics.getAscent();
			
			g.drawString(this.subtitle, (width - strW) / 2f, x);
			
			x += metrics.getDescent() + metrics.getLeading();
		}

	}
	
	
	private int calcLabelHeight(Graphics2D g) {
		
		FontMetrics metrics = g.getFontMetrics(this.labelFont);
		
		return metrics.getHeight();
	}
	
	
	
	
	// rad in radians with 0 degrees at 12 o'clock
	// 90 degrees at 3 o'clock
	// 180 degrees at 6 o'clock
	// 270 degrees at 9 o'clock
	private static void drawRotatedCenteredString(Graphics2D g, String str, double x, double y, double rad) {

		FontMetrics metrics = g.getFontMetrics();
		
		float width = metrics.stringWidth(str);
		
		AffineTransform t = g.getTransform();
		
		g.translate(x, y);
		
		
		// Normalize angle to [0, 2 * PI)
		while (rad < 0) {
			rad += 2.d * Math.PI;
		}
		
		while (rad >= 2.d * Math.PI) {
			rad -= 2.d * Math.PI;
		}
		
		// flip text on the lower half so it is not upside down
		boolean flipped = false;
		// Callers pass the radial angle plus PI/2. Angles in this range would draw the text upside
		// down, so it is turned by half a circle instead.
		if (rad > Math.PI / 2 && rad < 3 * Math.PI / 2) {
			rad = rad + Math.PI;
			flipped = true;
		}
		
		g.rotate( rad );
		// Flipped text is shifted by half a line height, which keeps it on the outer side of the
		// anchor after the half turn.
		g.drawString(str, -width / 2f, (flipped)? g.getFontMetrics().getHeight() / 2f : 0 );
		
		
		g.setTransform(t);
	}
	
	
	
	
	
	
	
	// =============================
	// API methods
	// =============================
	
	/**
	 * Set the data to be displayed
	 * @param data [source] [target] relation sizes
	 * @param colors the colors to use for drawing the groups
	 */
	public void setData(double[][] data, Color[] colors) {
		this.setData(data, colors, null);
	}
	
	
	/**
	 * Set the data to be displayed
	 * @param data [source] [target] relation sizes
	 * @param colors the colors to use for drawing the groups
	 * @param activeGroups enables the groups to be drawn
	 */
	public void setData(double[][] data, Color[] colors, boolean[] activeGroups) {
		
		this.data = data;
		this.colors = colors;
		this.activeGroups = activeGroups;
		
		// preprocess data
		this.preprocessData();
		
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	// preprocessing on the data
	private void preprocessData() {
		
		// A null mask means every group is active. The mask must have at least data.length
		// entries.
		if (this.activeGroups == null) {
			this.activeGroups = new boolean[data.length];
			Arrays.fill(this.activeGroups, true);
		}
		
		this.activeGroupCount = 0;
		for (boolean active : this.activeGroups) {
			if (active) {
				this.activeGroupCount++;
			}
		}
		
		// for each group calculate the sums of its connections
		// index 0 holds the sum of incoming connections,
		// index 1 holds the sum of outgoing connections
		this.dataInOutSums = new double[this.data.length][2];
		
		
		for (int outIndex = 0; outIndex < this.data.length; outIndex++) {
			
			double[] row = this.data[outIndex];
			
			// sum of the outgoing connections
			// is identical with the row's sum
			double outSum = ArrayUtils.sum(row);
			
			this.dataInOutSums[outIndex][1] = outSum;
			
			
			// The matrix must be square, because column indices are also used as row indices into
			// dataInOutSums.
			for (int inIndex = 0; inIndex < row.length; inIndex++) {
				double value = row[inIndex];
				
				// summation of incoming connections
				this.dataInOutSums[inIndex][0] += value;
			}
		}
		
		// dataSum counts each active group's in and out totals. A relation between two active
		// groups is therefore counted twice, once at each end, just as it takes up two arcs on the
		// circle.
		double sum = 0;
		for (int idx = 0; idx < this.data.length; idx++) {
			if (this.activeGroups[idx]) {
				sum += this.dataInOutSums[idx][0];
				sum += this.dataInOutSums[idx][1];
			}
		}
		this.dataSum = sum;
	}
	
	
	
	/**
	 * Set the background color
	 * @param color
	 */
	public void setBackgroundColor(Color color) {
		this.backgroundColor = color;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	
	/**
	 * Set title font
	 * @param font font to set
	 */
	public void setTitleFont(Font font) {
		this.titleFont = font;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Set subtitle font
	 * @param font font to set
	 */
	public void setSubtitleFont(Font font) {
		this.subtitleFont = font;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Set label font
	 * @param font font to set
	 */
	public void setLabelFont(Font font) {
		this.labelFont = font;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	
	/**
	 * Set title color
	 * @param color font color
	 */
	public void setTitleColor(Color color) {
		this.titleColor = color;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Set subtitle color
	 * @param color font color
	 */
	public void setSubtitleColor(Color color) {
		this.subtitleColor = color;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Set label color
	 * @param color font color
	 */
	public void setLabelColor(Color color) {
		this.labelColor = color;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	
	/**
	 * Set the title
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Get the diagram's title
	 * @return title
	 */
	public String getTitle() {
		return this.title;
	}
	
	
	/**
	 * Set the subtitle
	 * @param subtitle
	 */
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Get the diagram's subtitle
	 * @return subtitle
	 */
	public String getSubtitle() {
		return this.subtitle;
	}
	
	
	
	/**
	 * Set the chart's labels
	 * @param labels set of labels, one for each group
	 * (null value skips drawing)
	 */
	public void setLabels(String[] labels) {
		this.labels = labels;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	
	
	/**
	 * Set the chart's insets
	 * @param x horizontal insets
	 */
	public void setInsets(int x, int y) {
		// Only the horizontal inset is stored, and it is used for both the horizontal and the
		// vertical border.
		this.bordersX = x;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Set the relative size of the wedge gaps
	 * @param gapSize from 0 to 100
	 * (0 for no gaps at all)
	 */
	public void setGapSize(int gapSize) {
		// The value is clamped to [0, 100]. At 100 the gaps fill the whole circle.
		this.gapSize = (gapSize > 100)? 100 : (gapSize < 0)? 0 : gapSize;
		this.informChangeListeners(new SChartChangeEvent());
	}
	
	/**
	 * Get the relative gap size
	 * @return relative gap size
	 */
	public int getGapSize() {
		return this.gapSize;
	}
	
	
	/**
	 * Enable/disable color usage, use gray if disabled
	 * @param useColors
	 */
	public void setUseColors(boolean useColors) {
		// Unlike the other setters, this one does not notify listeners, so the change appears only
		// on the next repaint.
		this.useColors = useColors;
	}
	
	
	/**
	 * Set incoming symbol data
	 * @param symbol vertex data
	 * @param size size of the symbol
	 */
	public void setIncomingSymbol(float[][] symbol, float size) {
		this.incomingSymbol = symbol;
		this.incomingSymbolSize = size;
	}
	
	
	/**
	 * Set outgoing symbol data
	 * @param symbol vertex data
	 * @param size size of the symbol
	 */
	public void setOutgoingSymbol(float[][] symbol, float size) {
		this.outgoingSymbol = symbol;
		this.outgoingSymbolSize = size;
	}
	

	
	/**
	 * Enable/disable numbers display
	 * @param showNumbers whether to display values
	 */
	public void setShowNumbers(boolean showNumbers) {
		this.showNumbers = showNumbers;
	}
	

	
	


	/**
	 * Calculate the coordinates of the control points of the cubic
	 * bezier curve that follows an arc
	 * 
	 * @param cx center x
	 * @param cy center y
	 * @param a semiMajorAxis
	 * @param b semiMinorAxis
	 * @param rotationOffset rotation of the ellipse in radians
	 * @param theta1 start radian position on the arc (clockwise from the 3 o'clock position)
	 * @param theta2 end radian position on the arc (clockwise from the 3 o'clock position)
	 */
	private static double[] getCubicBezierControlPointsForArc(double cx, double cy, double a, double b, double rotationOffset, double theta1, double theta2) {
		
		// Trigonometric values
		double cos_rot = Math.cos(rotationOffset);
		double sin_rot = Math.sin(rotationOffset);
		
		double cos_theta1 = Math.cos(theta1);
		double sin_theta1 = Math.sin(theta1);
		double cos_theta2 = Math.cos(theta2);
		double sin_theta2 = Math.sin(theta2);
		
		
		// The result coordinates, two end points and two control points
		double p1x = (cx + a * cos_rot * cos_theta1 - b * sin_rot * sin_theta1);
		// Angles run clockwise on screen because the y axis points down. theta = 0 lies at 3
		// o'clock.
		double p1y = (cy + a * sin_rot * cos_theta1 + b * cos_rot * sin_theta1);
		double p2x = (cx + a * cos_rot * cos_theta2 - b * sin_rot * sin_theta2);
		double p2y = (cy + a * sin_rot * cos_theta2 + b * cos_rot * sin_theta2);
		
		
		double diff = theta2 - theta1;
		double tanDiff2 = Math.tan(diff / 2);
		
		// Maltsev's factor for an elliptical arc of span diff: alpha = sin(diff) * (sqrt(4 +
		// 3*tan²(diff/2)) - 1) / 3. For a quarter circle, diff = PI/2 gives tan = 1 and sin = 1,
		// so alpha = (sqrt(7) - 1) / 3, about 0.5486. This is accurate only for short arcs, since
		// the arc is approximated by a single cubic segment.
		double alpha = Math.sin(diff) * (Math.sqrt(4 + 3 * tanDiff2 * tanDiff2) - 1) / 3;
		
		// The control points lie along the tangent (the derivative of the ellipse point) at each
		// end. They are scaled by alpha, pointing forward from p1 and backward from p2.
		double q1x = p1x + alpha * (-a * cos_rot * sin_theta1 - b * sin_rot * cos_theta1);
		double q1y = p1y + alpha * (-a * sin_rot * sin_theta1 + b * cos_rot * cos_theta1);
		
		double q2x = p2x - alpha * (-a * cos_rot * sin_theta2 - b * sin_rot * cos_theta2);
		double q2y = p2y - alpha * (-a * sin_rot * sin_theta2 + b * cos_rot * cos_theta2);
		
		
		// Layout is start point, first control point, second control point, end point. Callers
		// draw the curve in reverse by reading the points as (4,5), (2,3), (0,1) after moving to
		// (6,7).
		return new double[] { p1x, p1y, q1x, q1y, q2x, q2y, p2x, p2y };
	}

}

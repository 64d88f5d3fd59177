/*
 * Draws a relation as a straight segment, shifted slightly to one side, with optional arrowheads
 * at the end point. Labels are centred on the segment's midpoint, and a small Swing icon can be
 * built for the painter. Both display methods move the origin with translate and rotate, so
 * drawing happens along a local x axis, and they divide pixel sizes by the zoom level to get
 * model-space sizes.
 */
package com.welrania.via.data.relations.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.swing.Icon;

import processing.core.PApplet;

/**
 * A <code>RelationPainter</code> that draws relations as straight lines.
 * 
 */
public class StraightRelationPainter implements RelationPainter {

	/**
	 * Enables the sideways offset for both relations and labels; since it is applied in the
	 * rotated frame, A-to-B and B-to-A land on opposite sides.
	 */
	private static boolean shift = true;
	/**
	 * When set, arrow length is capped at a quarter of the segment length.
	 */
	private static boolean limitArrowSize = false;

	private static double sin15 = Math.sin(Math.PI / 12.); // 15 degrees
	private static double cos15 = Math.cos(Math.PI / 12.); // 15 degrees

	/**
	 * Built lazily by getIcon() and reused by this instance.
	 */
	private Icon icon = null;

	public String getName() {
		return "Straight";
	}

	/** Returns "straight". */
	public String getIdentifier() {
		return "straight";
	}

	/**
	 * Draws a straight line. At the end <code>(toX, toY)</code>, two angled
	 * lines can be added to simulate an arrow.
	 */
	public void displayRelation(ViaDrawer drawer, float fromX, float fromY, float toX,
			float toY, int color, float relationWidth, boolean showArrows,
			float baseArrowSize, boolean shouldTruncate, float baseTruncateDistance,
			ArrowStyle arrowStyle) {

		PApplet painter = drawer.getPGraphics();
		float zoomLevel = drawer.getPainter().getZoomLevel();

		painter.stroke(color);
		painter.strokeWeight(relationWidth);

		// Distances and coordinates:
		
		double dx = (fromX - toX);
		double dy = (fromY - toY);
		double dxy = Math.sqrt(dx * dx + dy * dy);
		// Local +x will point from start to end; because the origin is moved to the end point, the
		// start lies at (-dxy, 0).
		double angle = Math.atan2(toY - fromY, toX - fromX);

		// Move to the end point and rotate into the direction of the relation:
		
		painter.pushMatrix();
		painter.scale(1, 1);
		painter.translate(toX, toY);
		painter.rotate((float) (angle));

		// Half the stroke width plus a fixed pixel gap converted to model units; for example
		// baseShift 0.75 at zoom 1 with width 2 gives 1.75.
		double offset = baseShift/zoomLevel + relationWidth / 2; // in the direction
		// of the upper
		// line, to the
		// left
		if (shift) {
			painter.translate(0, -(float) offset);
		}

		// Adjust for relation shape
		
		float circleDeltaX = 0;
		// circleDeltaX is where the shifted line meets the truncation circle around an endpoint,
		// sqrt(c*c - offset*offset): c = 10 and offset = 6 give 8, then 10 after the 1.25
		// widening. If offset is at least c, nothing is cut.
		if (shouldTruncate) {
			float circleSize = baseTruncateDistance / drawer.getPainter().getZoomLevel();
			if (offset < circleSize) {
				circleDeltaX = (float) Math.sqrt(circleSize * circleSize - offset
						* offset);
			}
			circleDeltaX *= 1.25;
		}

		// Draw the line
		
		painter.line( - circleDeltaX, 0, - (float) dxy + circleDeltaX, 0);

		// If set, draw the arrowheads
		
		if (showArrows) {

			// Pixel arrow size over zoom keeps arrows a constant size on screen.
			double arrowSize = baseArrowSize / zoomLevel;
			if (limitArrowSize) {
				arrowSize = Math.min(arrowSize, 0.25 * dxy);
			}

			// dxu_arrow and dyu_arrow are the x and y displacement of the arrow's outer
			// corner caused by its size. The arrow lines are angled at 15 degrees.
			
			double dxu_arrow = cos15 * arrowSize;
			double dyu_arrow = sin15 * arrowSize;

			// Each arrowhead tip sits at the truncated end (-circleDeltaX, 0), with its wings
			// reaching back towards the start; for size 10 they end 9.66 back and 2.59 to the
			// side. The single styles use only the wing on the negative local y side.
			if (arrowStyle == ArrowStyle.SINGLE) {
				// Draw the arrow off the shape
				painter.line( - circleDeltaX, 0, - (float) (circleDeltaX + dxu_arrow),
						- (float) dyu_arrow);
			} else if (arrowStyle == ArrowStyle.SINGLE_FILLED) {
				// Fill is switched off again after each filled head so that later lines stay
				// unfilled.
				painter.fill(color);
				painter.beginShape();
				painter.vertex( - circleDeltaX, 0);
				painter.vertex( - (float) (circleDeltaX + dxu_arrow), - (float) dyu_arrow);
				painter.vertex( - (float) (circleDeltaX + dxu_arrow), 0);
				painter.vertex( - circleDeltaX, 0);
				painter.endShape();
				painter.noFill();
			} else if (arrowStyle == ArrowStyle.DOUBLE) {
				painter.line( - circleDeltaX, 0, - (float) (circleDeltaX + dxu_arrow),
						(float) dyu_arrow);
				painter.line( - circleDeltaX, 0, - (float) (circleDeltaX + dxu_arrow),
						- (float) dyu_arrow);
			} else if (arrowStyle == ArrowStyle.DOUBLE_FILLED) {
				painter.fill(color);
				painter.beginShape();
				painter.vertex( - circleDeltaX, 0);
				painter.vertex( - (float) (circleDeltaX + dxu_arrow), (float) dyu_arrow);
				painter.vertex( - (float) (circleDeltaX + dxu_arrow), - (float) dyu_arrow);
				painter.vertex( - circleDeltaX, 0);
				painter.endShape();
				painter.noFill();
			}
		}

		painter.popMatrix();
	}

	public void displayLabel(ViaDrawer drawer, float fromX, float fromY, float toX,
			float toY, int color, float fontSize, boolean shouldShowLabelBackground,
			int labelBackgroundColor, String label, float fontHeight, float relationWidth) {

		PApplet painter = drawer.getPGraphics();
		float zoomLevel = drawer.getPainter().getZoomLevel();

		float x = ((fromX + toX) / 2);
		float y = ((fromY + toY) / 2);

		// Direction from start to end turned by half a turn; it is negated below because the y
		// axis is flipped.
		float angle = (float) (Math.atan2(toY - fromY, toX - fromX) + Math.PI);

		// Width is measured at the on-screen size and converted back to model units by dividing by
		// the zoom, then the raw size is restored for drawing.
		painter.textSize(fontSize * zoomLevel);
		float width = painter.textWidth(label) / zoomLevel;

		painter.textAlign(PApplet.CENTER);
		painter.textSize(fontSize);

		painter.pushMatrix();
		// Flips y so the glyphs are upright; the midpoint's y is negated to match.
		painter.scale(1, -1);
		painter.translate(x, -y);
		painter.rotate(-angle);

		if (shift) {
			// Uses 1.5 relation widths instead of the line's 0.5, so the label clears the shifted
			// line.
			double offset = baseShift/zoomLevel + relationWidth * 1.5;
			painter.translate(0, (float) -offset);
		}

		if (shouldShowLabelBackground) {
			painter.noStroke();
			painter.fill(labelBackgroundColor, ColorUtils.getAlpha(labelBackgroundColor));
			// Text is drawn on its baseline at y = 0, so the frame is moved by half the text
			// height to centre the padded box on the glyphs, then moved back before the text is
			// drawn.
			painter.translate(0, -fontHeight * fontSize * 0.5f);
			// Unknown how to get height of text
			painter.rectMode(PApplet.CENTER);
			painter.rect(0, 0, width + 4/zoomLevel, fontHeight * fontSize + 4/zoomLevel);
			painter.translate(0, fontHeight * fontSize * 0.5f);
		}
		painter.fill(color, ColorUtils.getAlpha(color));
		painter.text(label, 0, 0);
		painter.popMatrix();

	}

	public Icon getIcon() {
		if (icon == null) {
			// Built once with a fixed 16x16 size and the default colour pair, then cached.
			icon = getIcon(16, 16, -65536, -16711936, 1, 2);
		}
		return icon;
	}

	/**
	 * Draws two horizontal lines in color1 and color2, each with a short slanted wing at opposite
	 * ends; the stroke is 15% of the icon height.
	 */
	public Icon getIcon(final int width, final int height, final int color1,
			final int color2, final float stroke1, final float stroke2) {
		return IconCreator.createIcon(width, height, new IconCreator.IconPainter() {
			public void paint(Graphics2D g) {
				double left = width * 0.05;
				double right = width * 0.95;
				double upper = height * 0.35;
				double lower = height * 0.65;

				g.setStroke(new BasicStroke(height * 0.15f));
				g.setColor(ColorUtils.int2color(color1));

				g.draw(new Line2D.Double(left, upper, right, upper));

				g.draw(new Line2D.Double(left, upper, left + 0.3 * width, upper - 0.15
						* height));

				g.setStroke(new BasicStroke(height * 0.15f));
				g.setColor(ColorUtils.int2color(color2));

				g.draw(new Line2D.Double(left, lower, right, lower));
				g.draw(new Line2D.Double(right, lower, right - 0.3 * width, lower + 0.15
						* height));
			}
		});
	}
}

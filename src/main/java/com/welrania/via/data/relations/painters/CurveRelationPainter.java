/*
 * Draws a relation as a shallow circular arc whose height is a fixed fraction of its radius, with
 * optional arrowheads at the end point. Labels are placed letter by letter along a circle just
 * outside that arc, and a small Swing icon can be built for the painter. displayRelation and
 * displayLabel each derive the same circle centre and radius from the two endpoints, so a label
 * follows the arc its relation was drawn on. Both methods draw between pushMatrix and popMatrix on
 * the drawer's PGraphics and divide pixel sizes by the zoom level to get model-space sizes.
 */
package com.welrania.via.data.relations.painters;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;

import javax.swing.Icon;

import processing.core.PApplet;

/**
 * A <code>RelationPainter</code> that draws relations as curves.
 * 
 */
public class CurveRelationPainter implements RelationPainter {

	/**
	 * When set, arrow length is capped at a quarter of the straight distance between the
	 * endpoints; while false, arrows scale only with zoom.
	 */
	private static boolean limitArrowSize = false;

	/**
	 * Precomputed so each arrow wing leaves the curve at 15 degrees without calling sin and cos
	 * for every relation.
	 */
	private static double sin15 = Math.sin(Math.PI / 12.); // 15 degrees
	private static double cos15 = Math.cos(Math.PI / 12.); // 15 degrees

	/**
	 * Ratio of arc height to radius; it fixes the arc's opening angle at 2*acos(0.95), about 0.635
	 * rad, whatever the distance between the endpoints.
	 */
	private static double heightRadiusRatio = 0.05;

	/**
	 * Built lazily by getIcon() and then reused by this instance.
	 */
	private Icon icon = null;

	public String getName() {
		return "Curve";
	}

	/** Returns "curve". */
	public String getIdentifier() {
		return "curve";
	}

	/**
	 * Draws a slightly curved relation. The height of the arc of the curve is
	 * <code>heightRadiusRatio</code> times the radius of the arc.
	 */
	public void displayRelation(ViaDrawer drawer, float fromX, float fromY,
			float toX, float toY, int color, float baseRelationWidth,
			boolean showArrows, float baseArrowSize, boolean shouldTruncate,
			float baseTruncateDistance, ArrowStyle arrowStyle) {

		PApplet painter = drawer.getPGraphics();

		painter.noFill();
		painter.stroke(color);
		painter.strokeWeight(baseRelationWidth);

		double dx = (toX - fromX);
		double dy = (toY - fromY);
		// When both endpoints coincide dxy is 0, so dxu and dyu become NaN, and so do the centre
		// and the arc.
		double dxy = Math.sqrt(dx * dx + dy * dy);
		double dxu = dx / dxy;
		double dyu = dy / dxy;

		// Worked example: for endpoints 100 apart, angle is about 0.635, r is 100 / (2 * 0.312),
		// about 160.1, and the arc bulges h, about 8.0, from the chord.
		double angle = 2 * Math.acos(1 - heightRadiusRatio);
		double r = dxy / (2 * Math.sin(angle / 2));
		double h = r * heightRadiusRatio;

		// The centre sits on the chord's perpendicular bisector at distance r - h, which equals
		// r*cos(angle/2), so both endpoints lie on the circle; in the example it is about 152.1
		// from the midpoint along (-dyu, dxu).
		double centerX = fromX + dx * 0.5 - dyu * (r - h);
		double centerY = fromY + dy * 0.5 + dxu * (r - h);
		// Angle at the centre towards the start point; with the centre on the left of the
		// start-to-end direction, the end point lies exactly angle radians further on.
		float startAngle = (float) Math.atan2(fromY - centerY, fromX - centerX);
		float circleAngle = 0;

		// The truncate distance becomes the central angle of a chord of that length,
		// 2*asin(c/(2r)). For c = 10 and r = 160.1 that is about 0.0625 rad, widened by 1.25 to
		// about 0.078, and it is cut from both ends of the sweep. A c larger than 2r makes asin
		// return NaN.
		if (shouldTruncate) {
			float circleSize = baseTruncateDistance
					/ drawer.getPainter().getZoomLevel();
			circleAngle = (float) (2 * Math.asin(circleSize / (2 * r)));
			// Patch the angle a little bit because circle sizes are
			// definitely underestimated by asin. The 1.25 may be tuned
			// more generally.
			circleAngle *= 1.25f;
		}

		painter.pushMatrix();

		painter.scale(1, 1);
		painter.translate((float) centerX, (float) centerY);
		painter.rotate(startAngle);
		// After both rotations the local x axis points from the centre to the truncated start, so
		// the arc is drawn from local angle 0.
		painter.rotate(circleAngle);

		painter.arc(0, 0, (float) (2. * r), (float) (2. * r), 0,
				(float) (angle - 2 * circleAngle));

		// Turns the frame to the truncated end of the arc, where the arrowhead is placed.
		painter.rotate((float) (angle - 2 * circleAngle));

		if (showArrows) {
			// A quarter turn, a shift by r along the former radial axis and another quarter turn
			// put the origin on the arc end, with local +y pointing back along the tangent, so
			// wings at (±size*sin15, size*cos15) trail behind the tip.
			painter.rotate(-(float) (Math.PI / 2.));
			painter.translate(0, (float) r);
			painter.rotate(-(float) (Math.PI / 2.));

			// Pixel size divided by zoom gives the model-space length, so arrows keep a constant
			// size on screen.
			double arrowSize = baseArrowSize / drawer.getPainter().getZoomLevel();
			if (limitArrowSize) {
				arrowSize = Math.min(arrowSize, 0.25 * dxy);
			}

			// The single styles use only the wing on the negative local x side; the filled one
			// closes a right triangle with a corner on the tangent axis. Fill is switched off
			// afterwards so the arcs stay unfilled.
			if (arrowStyle == ArrowStyle.SINGLE) {
				painter.line(0, 0, -(float) (arrowSize * sin15), (float) (arrowSize * cos15));
			} else if (arrowStyle == ArrowStyle.SINGLE_FILLED) {
				painter.fill(color);
				painter.beginShape();
				painter.vertex(0, 0);
				painter.vertex(-(float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.vertex(0, (float) (arrowSize * cos15));
				painter.vertex(0, 0);
				painter.endShape();
				painter.noFill();
			} else if (arrowStyle == ArrowStyle.DOUBLE) {
				painter.line(0, 0, (float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.line(0, 0, -(float) (arrowSize * sin15), (float) (arrowSize * cos15));
			} else if (arrowStyle == ArrowStyle.DOUBLE_FILLED) {
				painter.fill(color);
				painter.beginShape();
				painter.vertex(0, 0);
				painter.vertex((float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.vertex(-(float) (arrowSize * sin15), (float) (arrowSize * cos15));
				painter.vertex(0, 0);
				painter.endShape();
				painter.noFill();
			}
		}

		painter.popMatrix();
	}

	/**
	 * Puts the label character by character along an arc that follows the
	 * relation curve.
	 */
	public void displayLabel(ViaDrawer drawer, float fromX, float fromY,
			float toX, float toY, int color, float textSize,
			boolean shouldShowLabelBackground, int labelBackgroundColor,
			String label, float fontHeight, float relationWidth) {

		PApplet painter = drawer.getPGraphics();
		float zoomLevel = drawer.getPainter().getZoomLevel();

		double dx = (toX - fromX);
		double dy = (toY - fromY);
		double dxy = Math.sqrt(dx * dx + dy * dy);
		double dxu = dx / dxy;
		double dyu = dy / dxy;

		double angle = 2 * Math.acos(1 - heightRadiusRatio);
		double r = dxy / (2 * Math.sin(angle / 2));
		double h = r * heightRadiusRatio;

		double centerX = fromX + dx * 0.5 - dyu * (r - h);
		double centerY = fromY + dy * 0.5 + dxu * (r - h);

		painter.textSize(textSize * zoomLevel);

		// Width is measured at the on-screen size and converted back to model units by dividing by
		// the zoom.
		float width = painter.textWidth(label) / zoomLevel;

		painter.pushMatrix();

		// Flips y so the glyphs are upright; the centre's y and every rotation are negated to
		// match the flipped axis.
		painter.scale(1, -1);
		painter.translate((float) centerX, (float) -centerY);

		// centerArc is the angle from the arc's center to the midpoint of the relation.
		float centerArc = (float) Math.atan2((fromY+toY)/2f - centerY, (fromX+toX)/2f - centerX);

		// Turns local x towards the relation's midpoint on the arc, so the label is centred there.
		painter.rotate(-centerArc);

		if (shouldShowLabelBackground) {
			float strokeWeight = fontHeight * textSize + 4/zoomLevel;
			painter.noFill();
			painter.strokeCap(PApplet.SQUARE);
			painter.stroke(labelBackgroundColor);
			painter.strokeWeight(strokeWeight);
			float backgroundWidth = width + 4/zoomLevel;
			// Fraction of the circumference that the padded label covers, turned into an angle and
			// capped at a full circle; a width of 10 on r = 160.1 gives about 0.0625 rad.
			float backgroundArc = (float) (Math.min(backgroundWidth / (2 * r * Math.PI), 1) * 2 * Math.PI);
			// border of relation plus border of background
			float deltaR = 0.5f * strokeWeight + 0.5f * relationWidth + 2/zoomLevel;
			painter.arc(0, 0, (float) (2 * (r + deltaR)),
					(float) (2 * (r + deltaR)),
					-0.5f * backgroundArc, 0.5f * backgroundArc);
		}

		// A quarter turn puts the point (0, -textRadius) on the outward radial line, with the text
		// baseline running along the circle.
		painter.rotate((float) Math.PI / 2);

		painter.textAlign(PApplet.CENTER);

		painter.textSize(textSize);
		painter.fill(color, ColorUtils.getAlpha(color));

		// Radius of the text baseline: it clears half the relation stroke plus a 4-pixel gap
		// converted to model units.
		float textRadius = (float) r + 0.5f * relationWidth + 4/zoomLevel;

		// Arc length becomes an angle: the label spans width / textRadius radians, and turning
		// back by half of that leaves the letters centred on the midpoint.
		float textArc = width / textRadius;
		painter.rotate(-textArc / 2);

		char[] cs = label.toCharArray();

		float textArcFactor = 1 / textRadius;

		// Each character advances by its own width taken as an angle, half before drawing and half
		// after, so glyph centres follow the circle; characters are measured at the raw text size
		// set above.
		for (char c : cs) {
			float charWidth = painter.textWidth(c);

			painter.rotate(charWidth * 0.5f * textArcFactor);
			painter.text(c, 0, -textRadius);
			painter.rotate(charWidth * 0.5f * textArcFactor);
		}

		painter.popMatrix();
	}

	public Icon getIcon() {
		// Built once per instance with a fixed 16x16 size and the default colour pair, then cached
		// in icon.
		if (icon == null) {
			icon = getIcon(16, 16, -65536, -16711936, 1, 2);
		}
		return icon;
	}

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

				// The ellipse is wider than the icon and extends past it, so only its 80-degree
				// slice around the top crosses the icon; the lower arc uses the same shape shifted
				// up, taking the slice around its bottom from 230 degrees.
				Arc2D.Double arcUpper = new Arc2D.Double(-width * 0.1,
						height * 0.2, width * 1.2, height * 1.4, 50, 80, Arc2D.OPEN);

				g.draw(arcUpper);
				g.draw(new Line2D.Double(left, upper, left + 0.3 * width, upper - 0.35
						* height));

				g.setStroke(new BasicStroke(height * 0.15f));
				g.setColor(ColorUtils.int2color(color2));

				Arc2D.Double arcLower = new Arc2D.Double(-width * 0.1,
						-height * 0.6, width * 1.2, height * 1.4, 230, 80, Arc2D.OPEN);

				g.draw(arcLower);
				g.draw(new Line2D.Double(right, lower, right - 0.3 * width, lower
						+ 0.35 * height));
			}
		});
	}

}

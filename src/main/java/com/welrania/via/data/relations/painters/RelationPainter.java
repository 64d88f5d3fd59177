package com.welrania.via.data.relations.painters;

import com.welrania.via.ViaDrawer;
import com.welrania.via.data.painter.Painter;

import javax.swing.Icon;

/**
 * Interface for <code>Painter</code>s of relations.
 * 
 */
public interface RelationPainter extends Painter {

	/**
	 * Sideways shift in screen units, divided by the zoom level by painters, that separates the
	 * two directions of a relation pair.
	 */
	public static double baseShift = 0.75;

	/**
	 * Arrowheads are drawn at the end point of a relation.
	 */
	public enum ArrowStyle {
		/** A one-sided arrowhead drawn with one line. */
		SINGLE,
		/** A filled one-sided arrowhead. */
		SINGLE_FILLED,
		/** An arrowhead drawn with two lines. */
		DOUBLE,
		/** A filled arrowhead with triangular shape. */
		DOUBLE_FILLED;
	}

	/**
	 * Draws a relation between (<code>fromX</code>,<code>fromY</code>) and
	 * (<code>toX</code>,<code>toY</code>).
	 * <p>
	 * Careful: If <code>shouldTruncate=true</code> or <code>shouldShowArrows=true</code>,
	 * the size parameters (relation size, arrow size) are to be given relative to the
	 * movement space. The <code>painter</code> of the <code>viaDrawer</code> might be used
	 * to adjust for zoom level.
	 * The truncate size may very well be larger than the relation width and arrow size,
	 * thus indicating where the relation stops at a <em>shape</em>.
	 *
	 * @param viaDrawer               the <code>ViaDrawer</code> which handles the
	 *                                coordinate system
	 * @param fromX                   the x location of the start point of the relation
	 * @param fromY                   the y location of the start point of the relation
	 * @param toX                     the x location of the end point of the relation
	 * @param toY                     the y location of the end point of the relation
	 * @param color                   the relation's color
	 * @param baseRelationWidth       the stroke width of the relation
	 * @param shouldShowArrows        indicates whether the relation has to be drawn
	 *                                with arrows at the end points
	 * @param baseArrowSize           the length of an arrow
	 * @param shouldTruncate          whether the relation must not be drawn inside the
	 *                                shapes at the endpoints
	 * @param baseTruncateDistance    the radius of the truncating circles around the
	 *                                endpoints
	 * @param arrowStyle              the type of arrow to draw (if there are any)
	 */
	public void displayRelation(ViaDrawer viaDrawer, float fromX, float fromY, float toX,
			float toY, int color, float baseRelationWidth, boolean shouldShowArrows,
			float baseArrowSize, boolean shouldTruncate, float baseTruncateDistance,
			ArrowStyle arrowStyle);

	/**
	 * Draws a label on a relation between (<code>fromX</code>,<code>fromY</code>) and
	 * (<code>toX</code>,<code>toY</code>).
	 * <p>
	 * Careful: The label's position and size may depend on drawer's relation
	 * painter. This <code>painter</code> of the <code>viaDrawer</code> might be used
	 * to adjust for zoom level.
	 *
	 * @param viaDrawer               the <code>ViaDrawer</code> which handles the
	 *                                coordinate system
	 * @param fromX                   the x location of the start point of the relation
	 * @param fromY                   the y location of the start point of the relation
	 * @param toX                     the x location of the end point of the relation
	 * @param toY                     the y location of the end point of the relation
	 * @param color                   the relation's color
	 * @param textSize                the relative size of the text, relation width
	 *                                accounted for
	 * @param shouldShowLabelBackground whether a background has to be drawn behind the
	 *                                label
	 * @param labelBackgroundColor    the color of the label background
	 * @param label                   the text of the label
	 * @param fontHeight              the height of the font relative to fontSize
	 * @param relationWidth           the relation's width
	 */
	public void displayLabel(ViaDrawer viaDrawer, float fromX, float fromY, float toX,
			float toY, int color, float textSize, boolean shouldShowLabelBackground,
			int labelBackgroundColor, String label, float fontHeight, float relationWidth);

	/**
	 * Returns an icon used for GUI purposes. The icon shows two relations
	 * drawn in the style of this painter.
	 *
	 * @param width              the icon's width
	 * @param height             the icon's height
	 * @param rectangleColor1    the color of the first relation
	 * @param rectangleColor2    the color of the second relation
	 * @param rectangleStroke1   the stroke width of the first relation
	 * @param rectangleStroke2   the stroke width of the second relation
	 */
	public Icon getIcon(int width, int height, int rectangleColor1, int rectangleColor2,
			float rectangleStroke1, float rectangleStroke2);

}

package com.welrania.via.interaction;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.StringUtils;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.queries.RulerQueryHandler;

import java.awt.event.MouseEvent;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

/**
 * This mouse handler lets the user display a ruler to measure distances in the model.
 */
public class RulerMouseHandler extends QueryMouseHandler {

	private final RulerQueryHandler queryHandler;

	/** The font we are currently using */
	private PFont font = null;

	private String fontName = null;
	private float fontSize = 16.f;

	public RulerMouseHandler(final ViaModelImpl model) {
		super(model);
		queryHandler = new RulerQueryHandler(model);
		setQueryHandler(queryHandler);
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		super.mouseClicked(e);
		model.requestRedraw();
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		super.mouseDragged(e);
		model.requestRedraw();
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		// The distance is taken before the superclass updates the end point from the release
		// event, so it uses the last dragged position. A press without a drag gives 0.
		final double distance = calcDistance(super.startX(), super.startY(), super.endX(), super.endY());
		super.mouseReleased(e);
		model.requestRedraw();
		queryHandler.addDistance(distance);
	}

	/**
	 * The ruler is drawn only during a drag: a line, a circle around the start with the ruler
	 * length as radius, and the model distance as a label.
	 */
	@Override
	public void display(final ViaDrawer drawer) {
		if (isDrag()) {
			final int color = queryHandler.getColor();
			final int startX = super.startX();
			final int startY = super.startY();
			final int endX = super.endX();
			final int endY = super.endY();

			final PApplet p = drawer.getPGraphics();

			p.noFill();

			p.stroke(color);

			// draw the ruler
			p.strokeWeight(2);
			p.line(startX, startY, endX, endY);

			// draw a circle around the start to make the angle visible
			final float radius = (float) Math
					.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
			p.ellipseMode(PConstants.CORNERS);
			p.strokeWeight(1.f);
			p.ellipse(startX - radius, startY - radius, startX + radius, startY + radius);

			// calculate the distance
			final double modelX1 = model.getView().screenToModelX(startX, startY);
			final double modelY1 = model.getView().screenToModelY(startX, startY);
			final double modelX2 = model.getView().screenToModelX(endX, endY);
			final double modelY2 = model.getView().screenToModelY(endX, endY);

			final double diffX = modelX2 - modelX1;
			final double diffY = modelY2 - modelY1;

			final double distance = Math.sqrt(diffX * diffX + diffY * diffY);

			// draw the ends of the ruler
			p.fill(color);
			p.ellipse(startX - 2, startY - 2, startX + 2, startY + 2);
			p.ellipse(endX - 2, endY - 2, endX + 2, endY + 2);

			// draw the distance in the viewport
			p.stroke(color);
			// The label is placed 50 pixels past the end point along the ruler direction in model
			// space. Y is subtracted because the screen and model offsets are applied with
			// opposite signs.
			final float addX = (float) (diffX / distance * 50.f);
			final float addY = (float) (diffY / distance * 50.f);

			// The font is created again only when the preferred name or size differs from the
			// cached one, not on every frame.
			if (font == null || (!StringUtils.equal(fontName, drawer.getPainter().getPreferences().getFontname()))
					|| (fontSize != drawer.getPainter().getPreferences().getFontsize())) {
				fontName = drawer.getPainter().getPreferences().getFontname();
				fontSize = drawer.getPainter().getPreferences().getFontsize();
				font = drawer.getPainter().createFont(fontName, fontSize);
			}
			final String text = DoubleUtils.format(distance);
			p.textFont(font);
			p.textSize(fontSize);
			final float posX = endX + addX;
			final float posY = endY - addY;
			p.fill(color);
			p.textAlign(PConstants.BASELINE | PConstants.LEFT);
			p.text(text, posX, posY);
			// The stroke is left as opaque red (ARGB) after drawing.
			p.stroke(0xFFFF0000);
		}
	}

	/**
	 * Calculates the distance in model space between the two given points on the screen
	 * 
	 * @param startX
	 *            The x position in screen coordinates
	 * @param startY
	 *            The y position in screen coordinates
	 * @param endX
	 *            The x position in screen coordinates
	 * @param endY
	 *            The y position in screen coordinates
	 * @return double - the distance in model space.
	 */
	private double calcDistance(final int startX, final int startY, final int endX, final int endY) {
		final double modelX1 = model.getView().screenToModelX(startX, startY);
		final double modelY1 = model.getView().screenToModelY(startX, startY);
		final double modelX2 = model.getView().screenToModelX(endX, endY);
		final double modelY2 = model.getView().screenToModelY(endX, endY);

		final double diffX = modelX2 - modelX1;
		final double diffY = modelY2 - modelY1;

		return Math.sqrt(diffX * diffX + diffY * diffY);
	}

}

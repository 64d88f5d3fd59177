package com.welrania.via.queries;

import com.welrania.via.ViaModel;

/**
 * The area a rectangle dragged on the screen covers in model coordinates. When the view is
 * rotated, the dragged rectangle is a rotated rectangle in the model: {@link #minX}, {@link #minY},
 * {@link #maxX} and {@link #maxY} bound it (for region searches), and
 * {@link #pointInRectangle(double, double)} tells whether a point lies in the rectangle itself.
 */
public class QueryRectangle {

	public final double minX;
	public final double minY;
	public final double maxX;
	public final double maxY;

	/**
	 * Kept so pointInRectangle turns points with exactly the rotation used to build the rectangle.
	 */
	private final double cos;
	private final double sin;
	// the rectangle in screen-aligned coordinates (model coordinates turned by the view's angle)
	private final double minU;
	private final double maxU;
	private final double minV;
	private final double maxV;

	private QueryRectangle(final double cos, final double sin, final double minU, final double maxU, final double minV, final double maxV) {
		this.cos = cos;
		this.sin = sin;
		this.minU = minU;
		this.maxU = maxU;
		this.minV = minV;
		this.maxV = maxV;
		// Starting at the infinities lets the first corner set all four bounds.
		double x0 = Double.POSITIVE_INFINITY;
		double y0 = Double.POSITIVE_INFINITY;
		double x1 = Double.NEGATIVE_INFINITY;
		double y1 = Double.NEGATIVE_INFINITY;
		// Each corner is turned back into model coordinates, and the bounds enclose all four. At
		// 45 degrees the square u, v in [0, 1] gives x from -0.707 to 0.707 and y from 0 to 1.414.
		for (final double u : new double[] { minU, maxU }) {
			for (final double v : new double[] { minV, maxV }) {
				final double x = cos * u - sin * v;
				final double y = sin * u + cos * v;
				x0 = Math.min(x0, x);
				y0 = Math.min(y0, y);
				x1 = Math.max(x1, x);
				y1 = Math.max(y1, y);
			}
		}
		this.minX = x0;
		this.minY = y0;
		this.maxX = x1;
		this.maxY = y1;
	}

	/**
	 * The rectangle with the given opposite corners, as dragged on the screen of the model's view;
	 * the corners are in model coordinates.
	 */
	public static QueryRectangle getQueryRectangle(final ViaModel model, final double x1, final double y1, final double x2, final double y2) {
		final double angle = model.getView().getAngle();
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		// model to screen-aligned axes, as the view turns them (ViaView.modelToScreenX/Y)
		final double u1 = cos * x1 + sin * y1;
		final double v1 = -sin * x1 + cos * y1;
		final double u2 = cos * x2 + sin * y2;
		final double v2 = -sin * x2 + cos * y2;
		// Min and max make the result independent of the direction of the drag.
		return new QueryRectangle(cos, sin, Math.min(u1, u2), Math.max(u1, u2), Math.min(v1, v2), Math.max(v1, v2));
	}

	/** Whether the model point lies in the dragged rectangle (edges included). */
	public boolean pointInRectangle(final double x, final double y) {
		final double u = cos * x + sin * y;
		final double v = -sin * x + cos * y;
		return u >= minU && u <= maxU && v >= minV && v <= maxV;
	}
}

/*
 * Bundles the pan offsets, zoom, angle and visible rectangle as public final fields set once in
 * the constructor; the rectangle reference is stored as given.
 */
package com.welrania.via;

import java.awt.geom.Rectangle2D;

public class Transformation {

	public final float deltaX;
	public final float deltaY;
	public final float zoom;
	public final float angle;
	
	public final Rectangle2D visibleRect;

	public Transformation(float deltaX, float deltaY, float zoom, float angle, Rectangle2D visibleRect) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.zoom = zoom;
		this.angle = angle;
		
		this.visibleRect = visibleRect;
	}
}

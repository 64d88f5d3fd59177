package com.welrania.via.extensions.shapeFile.data;

/**
 * An axis-aligned rectangle, the extent of a shape.
 */
public class Rect {

	/**
	 * Bounds are stored exactly as passed; the constructor does not check that min is below max.
	 */
	public final float minX;
	public final float minY;
	public final float maxX;
	public final float maxY;

	public Rect(float minX, float minY, float maxX, float maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}
}

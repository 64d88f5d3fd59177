package com.welrania.via.data.network;

import com.welrania.utils.data.Id;

public interface Link {
	/**
	 * Mutable holder reused by callers; dx, dy hold the direction of the link at the computed
	 * point.
	 */
	public static class Position {
		public double x;
		public double y;
		public double dx;
		public double dy;
	}

	public Id getId();
	
	public Node getFromNode();

	public Node getToNode();

	public String getModes();

	public double getLength();

	public double getFreespeed();

	public int getNumberOfLanes();

	public double getCapacity();
	
	/**
	 * Intermediate points as x0, y0, x1, y1, ... between the from and to node, excluding both.
	 */
	public float[] getLinkDetails();
	
	/**
	 * Calculate the orthogonal distance from a position to a link.
	 * 
	 * @param x      x-coordinate of the position
	 * @param y      y-coordinate of the position
	 * @param offset An orthogonal off to the link to the left (positive offset) or to the right (negative offset).
	 * @return The distance to the link or Double.POSITIVE_INFINITY if no distance could be calculated.
	 */
	public double calcDistance(double x, double y, float offset, boolean useDetailedGeometry);
	
	
	/**
	 * Calculate the position on the link based on the relative position on it.
	 * 
	 * @param relativePosition Indicates the relative position on the link. 0.0 is the start of the link, correspondingly 1.0 the end
	 *                         of it. Addicionally, &gt;1.0 means beyond the end and negative values before the start of the link.
	 * @param pos              The precalculated position object. This way, here is no garbage in form of newly created positions.
	 * @param offset           An orthogonal off to the link to the left (positive offset) or to the right (negativ offset).
	 */
	public void calcPositionOnLink(double relativePosition, Link.Position pos, float offset, boolean useDetailedGeometry);
}

package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;

/**
 * A link as a network layer draws it: the network link's data together with its drawn geometry.
 */
public interface Link {

	/**
	 * Draws the link, shifted sideways by offset; a link from a node to itself is drawn as a
	 * circle of the given size.
	 */
	public void display(ViaDrawer drawer, float circleSize, float offset);

	/**
	 * Draws the link like {@link #display}, with an arrow head at its end.
	 */
	public void displayWithDirection(ViaDrawer drawer, float circleSize, float offset);

	/**
	 * End-point coordinates. The label drawers treat them as world units, measuring the straight
	 * distance between them and scaling by the zoom level where screen units are needed.
	 */
	public float getFromX();

	public float getFromY();

	public float getToX();

	public float getToY();

	public Id getId();

	public String getModes();

	public double getCapacity();

	public double getFreespeed();

	public double getLength();

	public int getNumberOfLanes();

	public Id getFromNodeId();

	public Id getToNodeId();

	/**
	 * Returns the link of the network data this link is drawn from.
	 */
	public com.welrania.via.data.network.Link getLink();

}

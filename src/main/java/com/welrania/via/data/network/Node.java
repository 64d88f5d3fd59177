/*
 * A network node with an id and planar x and y coordinates.
 */
package com.welrania.via.data.network;

import com.welrania.utils.data.Id;

public interface Node {

	public Id getId();

	public double getX();

	public double getY();
}

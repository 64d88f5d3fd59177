/*
 * Attributed data that carries an x and a y coordinate as doubles.
 */
package com.welrania.via.data.points;

import com.welrania.via.data.AttributedData;

public interface DataPoint extends AttributedData {
	public double getX();

	public double getY();
}

package com.welrania.via.data.relations;

import com.welrania.via.data.AttributedData;

/**
 * Interface for relations provided by a <code>DataProvider</code>.
 * 
 */
public interface RelationData extends AttributedData {

	/** Returns the x coordinate of the start of the relation. */
	public double getFromX();

	/** Returns the y coordinate of the start of the relation. */
	public double getFromY();

	/** Returns the x coordinate of the end of the relation. */
	public double getToX();

	/** Returns the y coordinate of the end of the relation. */
	public double getToY();

}

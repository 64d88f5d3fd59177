package com.welrania.utils.data.graph;

/**
 * The result is added to the entry time to give the time at the link's end node.
 */
public interface LinkTravelTimeCalculator {

	/**
	 * @param time the time the link is entered
	 * @param linkIdx the number of the link in the graph
	 * @return the time needed to travel along the link
	 */
	double getLinkTravelTime(double time, int linkIdx);

}

package com.welrania.utils.data.graph;

/**
 * Costs must not be negative: the spanning tree fixes a node's path when it first takes it from
 * the queue.
 */
public interface LinkTravelCostCalculator {

	/**
	 * @param time the time the link is entered
	 * @param linkIdx the number of the link in the graph
	 * @param linkTravelTime the time needed to travel along the link
	 * @return the cost of travelling along the link
	 */
	double getLinkTravelCost(double time, int linkIdx, double linkTravelTime);

}

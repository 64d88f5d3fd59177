package com.welrania.utils.data.graph;

/**
 * A directed graph whose nodes and links are numbered from 0. A link leads from one node to
 * another, given by their numbers.
 */
public interface Graph {

	/**
	 * Nodes are numbered from 0 to getNodeCount() - 1, and links from 0 to getLinkCount() - 1.
	 */
	int getNodeCount();

	int getLinkCount();

	/**
	 * Sets the position of the node with the given number.
	 */
	void setNode(int nodeIdx, double x, double y);

	/**
	 * Sets the link with the given number to lead from one node to another. A negative node
	 * number means the end is not part of the graph, and the link is never travelled.
	 */
	void setLink(int linkIdx, int fromNodeIdx, int toNodeIdx);

	Link getLink(int linkIdx);

	/**
	 * @return the numbers of the links leading away from the node.
	 */
	int[] getOutLinks(int nodeIdx);

	/**
	 * The ends of a Link use the node numbering. A negative number is an end outside the graph.
	 */
	interface Link {
		int getFromNode();

		int getToNode();
	}

}

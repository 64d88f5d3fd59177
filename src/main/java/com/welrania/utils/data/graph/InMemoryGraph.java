/*
 * Holds node positions and link ends in parallel arrays whose sizes are fixed at construction, and
 * each link has both ends -1 until setLink gives it ends. getOutLinks builds the per-node lists of
 * out links on demand from the link arrays, and each setLink drops them, so any later getOutLinks
 * sees the current links.
 */
package com.welrania.utils.data.graph;

import java.util.Arrays;

/**
 * A {@link Graph} of fixed size held in arrays.
 */
public class InMemoryGraph implements Graph {

	private static final int[] NO_LINKS = new int[0];

	private final double[] nodeXs;
	private final double[] nodeYs;
	private final int[] linkFromNodes;
	private final int[] linkToNodes;
	/** out links per node, built on first use after the links changed */
	private int[][] outLinks = null;

	public InMemoryGraph(final int nodeCount, final int linkCount) {
		this.nodeXs = new double[nodeCount];
		this.nodeYs = new double[nodeCount];
		this.linkFromNodes = new int[linkCount];
		this.linkToNodes = new int[linkCount];
		// An end of -1 marks a link not yet set; buildOutLinks leaves out any link with a negative
		// end.
		Arrays.fill(this.linkFromNodes, -1);
		Arrays.fill(this.linkToNodes, -1);
	}

	@Override
	public int getNodeCount() {
		return this.nodeXs.length;
	}

	@Override
	public int getLinkCount() {
		return this.linkFromNodes.length;
	}

	@Override
	public void setNode(final int nodeIdx, final double x, final double y) {
		this.nodeXs[nodeIdx] = x;
		this.nodeYs[nodeIdx] = y;
	}

	@Override
	public void setLink(final int linkIdx, final int fromNodeIdx, final int toNodeIdx) {
		this.linkFromNodes[linkIdx] = fromNodeIdx;
		this.linkToNodes[linkIdx] = toNodeIdx;
		// Drops the cached lists so that the next getOutLinks rebuilds them with this link.
		this.outLinks = null;
	}

	@Override
	public Graph.Link getLink(final int linkIdx) {
		final int from = this.linkFromNodes[linkIdx];
		final int to = this.linkToNodes[linkIdx];
		return new Graph.Link() {
			@Override
			public int getFromNode() {
				return from;
			}

			@Override
			public int getToNode() {
				return to;
			}
		};
	}

	@Override
	public synchronized int[] getOutLinks(final int nodeIdx) {
		if (this.outLinks == null) {
			buildOutLinks();
		}
		return this.outLinks[nodeIdx];
	}

	private void buildOutLinks() {
		int nodeCount = getNodeCount();
		int[] counts = new int[nodeCount];
		for (int l = 0; l < this.linkFromNodes.length; l++) {
			if (this.linkFromNodes[l] >= 0 && this.linkToNodes[l] >= 0) {
				counts[this.linkFromNodes[l]]++;
			}
		}
		int[][] links = new int[nodeCount][];
		for (int n = 0; n < nodeCount; n++) {
			// Nodes without links share one empty array, and counts is reset to 0 so the second
			// pass can use it as the fill position per node.
			links[n] = counts[n] == 0 ? NO_LINKS : new int[counts[n]];
			counts[n] = 0;
		}
		for (int l = 0; l < this.linkFromNodes.length; l++) {
			int from = this.linkFromNodes[l];
			if (from >= 0 && this.linkToNodes[l] >= 0) {
				// Example: links 0 and 2 both from node 1 give counts[1] = 2, then links[1] = {0,
				// 2}, in link order.
				links[from][counts[from]++] = l;
			}
		}
		this.outLinks = links;
	}

}

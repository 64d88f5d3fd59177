package com.welrania.utils.data.graph;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Least-cost paths from one node to all nodes it reaches (Dijkstra). The time at which a link is
 * entered is the start time plus the travel times along the path up to it; travel times and costs
 * may depend on it.
 */
public class SpanningTree {

	private final Graph graph;
	private final LinkTravelTimeCalculator travelTimes;
	private final LinkTravelCostCalculator travelCosts;

	public SpanningTree(final Graph graph, final LinkTravelTimeCalculator travelTimes, final LinkTravelCostCalculator travelCosts) {
		this.graph = graph;
		this.travelTimes = travelTimes;
		this.travelCosts = travelCosts;
	}

	/**
	 * @param startNodeIdx the node the tree grows from
	 * @param startTime the time at the start node
	 * @param filter tells which steps are left out
	 * @return for every node reached, the link by which the least-cost path enters it; -1 for the
	 *     start node, and -1 for nodes not reached (which are not among the keys).
	 */
	public Int2IntMap calcSpanningTree_NodeFromLinks(final int startNodeIdx, final double startTime, final Filter filter) {
		final int nodeCount = this.graph.getNodeCount();
		final double[] costs = new double[nodeCount];
		final double[] times = new double[nodeCount];
		final boolean[] settled = new boolean[nodeCount];
		// Infinite cost means not reached yet, so any finite path cost beats it.
		Arrays.fill(costs, Double.POSITIVE_INFINITY);

		final Int2IntOpenHashMap fromLinks = new Int2IntOpenHashMap();
		// get() returns -1 both for the start node and for nodes not reached. Use containsKey to
		// tell them apart.
		fromLinks.defaultReturnValue(-1);

		final PriorityQueue<Entry> queue = new PriorityQueue<>();
		costs[startNodeIdx] = 0.0;
		times[startNodeIdx] = startTime;
		// Puts the start node among the keys, which marks it as reached.
		fromLinks.put(startNodeIdx, -1);
		queue.add(new Entry(startNodeIdx, 0.0));

		while (!queue.isEmpty()) {
			final Entry entry = queue.poll();
			final int nodeIdx = entry.nodeIdx;
			// A node may sit in the queue several times. Only its cheapest entry, which is polled
			// first, is expanded.
			if (settled[nodeIdx]) {
				continue; // an outdated entry: the node was reached cheaper before
			}
			settled[nodeIdx] = true;
			// A node's time is fixed once it is settled, and the entry times of all its out links
			// derive from it.
			final double time = times[nodeIdx];
			for (int linkIdx : this.graph.getOutLinks(nodeIdx)) {
				// Out links only list links whose ends both lie in the graph, so toNodeIdx is a
				// valid index.
				final int toNodeIdx = this.graph.getLink(linkIdx).getToNode();
				if (settled[toNodeIdx]) {
					continue;
				}
				// Travel time is evaluated at the time the path reaches this node. For example,
				// start time 100 and a travel time of 30 give 130 at the next node.
				final double travelTime = this.travelTimes.getLinkTravelTime(time, linkIdx);
				final double cost = entry.cost + this.travelCosts.getLinkTravelCost(time, linkIdx, travelTime);
				// The filter is asked only for a step that would lower the node's cost. A skipped
				// step leaves the node open to be reached by another link.
				if (cost < costs[toNodeIdx] && !filter.skip(toNodeIdx, linkIdx, cost, time + travelTime)) {
					costs[toNodeIdx] = cost;
					times[toNodeIdx] = time + travelTime;
					fromLinks.put(toNodeIdx, linkIdx);
					queue.add(new Entry(toNodeIdx, cost));
				}
			}
		}
		return fromLinks;
	}

	/**
	 * Decides whether a node may be reached by a link.
	 */
	public interface Filter {
		/**
		 * @param nodeIdx the node that would be reached
		 * @param linkIdx the link by which it would be reached
		 * @param currentCost the cost of the path up to that node
		 * @param currentTime the time at which the node would be reached
		 * @return <code>true</code> to leave this step out
		 */
		boolean skip(int nodeIdx, int linkIdx, double currentCost, double currentTime);
	}

	private static class Entry implements Comparable<Entry> {
		final int nodeIdx;
		final double cost;

		Entry(final int nodeIdx, final double cost) {
			this.nodeIdx = nodeIdx;
			this.cost = cost;
		}

		@Override
		public int compareTo(final Entry o) {
			// Ordered by cost only, so entries with equal cost are polled in any order.
			return Double.compare(this.cost, o.cost);
		}
	}

}

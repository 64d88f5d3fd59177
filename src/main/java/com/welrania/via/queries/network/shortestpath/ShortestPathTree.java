package com.welrania.via.queries.network.shortestpath;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.graph.Graph;
import com.welrania.utils.data.graph.SpanningTree;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.NetworkGraph;
import com.welrania.via.data.network.Node;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fastest paths at free speed from one node of a network to every node it reaches, computed
 * once as a spanning tree of the network's graph.
 */
public class ShortestPathTree {

	/**
	 * A free speed at or below this is taken as this speed, so a link with speed 0 takes very long
	 * instead of forever.
	 */
	private static final double MIN_FREESPEED = 1e-8;

	private final NetworkGraph networkGraph;
	private final Int2IntMap nodesComingFrom;
	private final double startTime;
	/**
	 * The time each node is reached, by node index; NaN for nodes not reached.
	 */
	private final double[] arrivalTimes;

	/**
	 * @param startTime the time the paths leave the start node
	 */
	public ShortestPathTree(Network network, Node startNode, double startTime) {
		// All node and link indices below are indices of this graph.
		this.networkGraph = network.asGraph();
		this.startTime = startTime;
		Graph graph = this.networkGraph.getGraph();
		int startNodeIdx = this.networkGraph.getNodeIndex(startNode);

		this.arrivalTimes = new double[graph.getNodeCount()];
		Arrays.fill(this.arrivalTimes, Double.NaN);
		// The start node's time is set here directly, so it counts as reached even if the filter
		// is never called for it.
		this.arrivalTimes[startNodeIdx] = startTime;

		// The link cost ignores the time of day, so every path is a free-speed path whatever
		// startTime is.
		SpanningTree tree = new SpanningTree(graph,
				(time, linkIdx) -> getFreespeedTravelTime(this.networkGraph.getLink(linkIdx)),
				(time, linkIdx, linkTravelTime) -> linkTravelTime);
		// The filter leaves nothing out. It is called for every improved path to a node, so the
		// last time it sees for a node is the time of the path the tree keeps.
		this.nodesComingFrom = tree.calcSpanningTree_NodeFromLinks(startNodeIdx, startTime,
				(nodeIdx, linkIdx, currentCost, currentTime) -> {
					this.arrivalTimes[nodeIdx] = currentTime;
					return false;
				});
	}

	private static double getFreespeedTravelTime(Link link) {
		// For example, 500 m at 10 m/s takes 50 s. At speed 0 the same link takes 500 / 1e-8 =
		// 5e10 s.
		return link.getLength() / Math.max(link.getFreespeed(), MIN_FREESPEED);
	}

	/**
	 * @return the time from the start node to the node, or NaN if the node is not reached.
	 */
	public double getTravelTime(Node node) {
		int nodeIdx = this.networkGraph.getNodeIndex(node);
		// A node outside the graph has a negative index. A node in the graph that is never reached
		// keeps a NaN arrival time, so it also yields NaN. The start node yields 0.
		if (nodeIdx < 0) {
			return Double.NaN;
		}
		return this.arrivalTimes[nodeIdx] - this.startTime;
	}

	/**
	 * @return the links from the start node to the node in their order, empty for the start node
	 *     itself, or null if the node is not reached.
	 */
	public List<Link> getPath(Node node) {
		int nodeIdx = this.networkGraph.getNodeIndex(node);
		// Only reached nodes are keys of nodesComingFrom.
		if (nodeIdx < 0 || !this.nodesComingFrom.containsKey(nodeIdx)) {
			return null;
		}
		List<Link> path = new ArrayList<>();
		Graph graph = this.networkGraph.getGraph();
		// The start node is the only reached node that is entered by no link (-1).
		int linkIdx = this.nodesComingFrom.get(nodeIdx);
		while (linkIdx >= 0) {
			path.add(this.networkGraph.getLink(linkIdx));
			// Steps back to the node that each link leaves from, until the start node's -1 ends
			// the walk.
			linkIdx = this.nodesComingFrom.get(graph.getLink(linkIdx).getFromNode());
		}
		// Links were collected from the end back to the start.
		Collections.reverse(path);
		return path;
	}

	/**
	 * @return every node reached, with the start node, in no particular order.
	 */
	public List<Node> getReachedNodes() {
		// The keys are exactly the reached nodes, and include the start node.
		List<Node> nodes = new ArrayList<>(this.nodesComingFrom.size());
		IntIterator iter = this.nodesComingFrom.keySet().iterator();
		while (iter.hasNext()) {
			nodes.add(this.networkGraph.getNode(iter.nextInt()));
		}
		return nodes;
	}

	/**
	 * @return for every link of the tree, by link id, the number of reached nodes whose path from
	 *     the start node runs over it.
	 */
	public Map<Id, Integer> getLinkPathCounts() {
		Graph graph = this.networkGraph.getGraph();
		// Counts are kept by link index. For example, on a tree A->B->C, node C adds 1 to both
		// links and node B adds 1 to A->B. That gives A->B = 2 and B->C = 1. The start node adds
		// nothing.
		int[] linkCounts = new int[graph.getLinkCount()];
		IntIterator nodesIter = this.nodesComingFrom.keySet().iterator();
		while (nodesIter.hasNext()) {
			int linkIdx = this.nodesComingFrom.get(nodesIter.nextInt());
			// Each reached node adds one to every link on its path back to the start node.
			while (linkIdx >= 0) {
				linkCounts[linkIdx]++;
				linkIdx = this.nodesComingFrom.get(graph.getLink(linkIdx).getFromNode());
			}
		}
		Map<Id, Integer> counts = new HashMap<>();
		for (int i = 0; i < linkCounts.length; i++) {
			// Links outside the tree keep 0 and are left out of the map.
			if (linkCounts[i] > 0) {
				counts.put(this.networkGraph.getLink(i).getId(), linkCounts[i]);
			}
		}
		return counts;
	}
}

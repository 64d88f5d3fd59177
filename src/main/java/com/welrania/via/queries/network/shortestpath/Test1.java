/*
 * Times the loading of a road network, the building of a least-travel-time tree from one start
 * node, and a count, for every link, of how many reached nodes have their tree path through it.
 * runTest1 walks each node's full path back to the root, while runTest2 reaches the same counts
 * with fewer walks by skipping nodes already covered. main runs both and prints a message only
 * when the two count arrays match.
 */
package com.welrania.via.queries.network.shortestpath;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.graph.Graph;
import com.welrania.utils.data.graph.LinkTravelCostCalculator;
import com.welrania.utils.data.graph.LinkTravelTimeCalculator;
import com.welrania.utils.data.graph.SpanningTree;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.MatsimNetworkReader;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.NetworkGraph;
import com.welrania.via.data.network.Node;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Arrays;

public class Test1 {

	private static void measure(long start, long end, String message) {
		long dur = end - start;
		// Elapsed seconds are truncated to one decimal: 12345 ms becomes 123 after integer
		// division, then 12.3.
		System.out.println(message + "   " + (dur / 100) / 10.0 + " sec.");
	}

	public static void main(String[] args) {
		int[] linkCounts2 = runTest2();
		int[] linkCounts1 = runTest1();
		// Nothing is printed when the counts differ, so silence means a mismatch.
		if (Arrays.equals(linkCounts1, linkCounts2)) {
			System.out.println("good job. arrays are equal.");
		}
	}

	private static int[] runTest1() {
		long start = System.currentTimeMillis();

		Network network = (new MatsimNetworkReader()).readFile("/data/projects/UrbanDataLab-CH/05_network_car_epsg21781.xml.gz",
				null);
		Node startNode = network.getNode(Id.create("29798703"));

		measure(start, System.currentTimeMillis(), "loading network: ");
		start = System.currentTimeMillis();

		NetworkGraph networkGraph = new NetworkGraph(network);
		Graph graph = networkGraph.getGraph();

		measure(start, System.currentTimeMillis(), "convert network to graph: ");

		int startNodeIdx = networkGraph.getNodeIndex(startNode);
		start = System.currentTimeMillis();

		SpanningTree tree = new SpanningTree(graph, new LinkTravelTimeCalculator() {
			@Override
			public double getLinkTravelTime(double time, int linkIdx) {
				Link link = networkGraph.getLink(linkIdx);
				double freespeed = link.getFreespeed();

				// Free speeds at or below 1e-8 are clamped to it to avoid dividing by zero or a
				// negative speed; a link of length 100 then takes 1e10, which keeps it out of any
				// faster path.
				double limit = 1e-8;
				if (freespeed <= limit) {
					return link.getLength() / limit;
				} else {
					return link.getLength() / freespeed;
				}
			}
		}, new LinkTravelCostCalculator() {
			@Override
			public double getLinkTravelCost(double time, int linkIdx, double linkTravelTime) {
				// Cost equals travel time, so the tree holds fastest paths.
				return linkTravelTime;
			}
		});

		// Each reached node maps to the index of the link by which the tree enters it; that link's
		// from node is the next step back.
		Int2IntMap nodesComingFrom = tree.calcSpanningTree_NodeFromLinks(startNodeIdx, 0.0,
				(nodeIdx, linkIdx, currentCost, currentTime) -> {
					// filtering: deactivated
					return false;
				});

		measure(start, System.currentTimeMillis(), "calc spanning tree: ");
		start = System.currentTimeMillis();

		int[] linkCounts = new int[graph.getLinkCount()];
		IntSet nodeIndices = nodesComingFrom.keySet();
		IntIterator nodesIter = nodeIndices.iterator();
		while (nodesIter.hasNext()) {
			int nodeIdx = nodesIter.nextInt();

			int linkIdx = nodesComingFrom.get(nodeIdx);
			// Follows the tree links back toward the start, counting each link once for this node;
			// the walk stops once the map returns a negative index.
			while (linkIdx >= 0) {
				linkCounts[linkIdx]++;
				nodeIdx = graph.getLink(linkIdx).getFromNode();
				linkIdx = nodesComingFrom.get(nodeIdx);
			}
		}
		measure(start, System.currentTimeMillis(), "aggregate link counts: ");

		return linkCounts;
	}

	private static int[] runTest2() {
		long start = System.currentTimeMillis();

		Network network = (new MatsimNetworkReader()).readFile("/data/projects/UrbanDataLab-CH/05_network_car_epsg21781.xml.gz",
				null);
		Node startNode = network.getNode(Id.create("29798703"));

		measure(start, System.currentTimeMillis(), "loading network: ");
		start = System.currentTimeMillis();

		NetworkGraph networkGraph = new NetworkGraph(network);
		Graph graph = networkGraph.getGraph();

		measure(start, System.currentTimeMillis(), "convert network to graph: ");

		int startNodeIdx = networkGraph.getNodeIndex(startNode);
		start = System.currentTimeMillis();

		SpanningTree tree = new SpanningTree(graph, new LinkTravelTimeCalculator() {
			@Override
			public double getLinkTravelTime(double time, int linkIdx) {
				Link link = networkGraph.getLink(linkIdx);
				double freespeed = link.getFreespeed();

				double limit = 1e-8;
				if (freespeed <= limit) {
					return link.getLength() / limit;
				} else {
					return link.getLength() / freespeed;
				}
			}
		}, new LinkTravelCostCalculator() {
			@Override
			public double getLinkTravelCost(double time, int linkIdx, double linkTravelTime) {
				return linkTravelTime;
			}
		});

		Int2IntMap nodesComingFrom = tree.calcSpanningTree_NodeFromLinks(startNodeIdx, 0.0,
				(nodeIdx, linkIdx, currentCost, currentTime) -> {
					// filtering: deactivated
					return false;
				});

		measure(start, System.currentTimeMillis(), "calc spanning tree: ");
		start = System.currentTimeMillis();

		int[] linkCounts = new int[graph.getLinkCount()];
		IntSet nodeIndices = nodesComingFrom.keySet();
		// Marks nodes whose path is already counted; it is indexed by graph node index.
		boolean[] handledNodes = new boolean[graph.getNodeCount()];
		IntIterator nodesIter = nodeIndices.iterator();
		while (nodesIter.hasNext()) {
			int nodeIdx = nodesIter.nextInt();
			// A marked node lay on an earlier walk and was counted there within paths, so walking
			// from it again would count it twice.
			if (handledNodes[nodeIdx])
				continue;
			handledNodes[nodeIdx] = true;
			// paths is the number of nodes of this walk that share the links still ahead; newly
			// met nodes join it, marked ones were counted by their own walk. Example: a walk from
			// A through B and C adds 1, 2 and 3 to the links entering A, B and C; a later node D
			// whose tree link leaves B then adds 1 each to the links entering D, B and C.
			int paths = 1;
			int linkIdx = nodesComingFrom.get(nodeIdx);
			while (linkIdx >= 0) {
				linkCounts[linkIdx] += paths;
				nodeIdx = graph.getLink(linkIdx).getFromNode();
				linkIdx = nodesComingFrom.get(nodeIdx);
				if (!handledNodes[nodeIdx]) {
					paths++;
					handledNodes[nodeIdx] = true;
				}
			}
		}
		measure(start, System.currentTimeMillis(), "aggregate link counts: ");

		return linkCounts;
	}
}

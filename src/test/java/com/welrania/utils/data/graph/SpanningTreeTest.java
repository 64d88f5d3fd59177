package com.welrania.utils.data.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import it.unimi.dsi.fastutil.ints.Int2IntMap;

import org.junit.jupiter.api.Test;

public class SpanningTreeTest {

	/** link lengths by link index; travel time = length, cost = travel time */
	private static final double[] LENGTHS = { 1, 1, 5, 1, 1, 1 };

	private static Graph graph() {
		Graph graph = new InMemoryGraph(5, 6);
		for (int n = 0; n < 5; n++) {
			graph.setNode(n, n, 0);
		}
		graph.setLink(0, 0, 1);
		graph.setLink(1, 1, 2);
		graph.setLink(2, 0, 2); // the direct link costs more than 0-1-2
		graph.setLink(3, 2, 3);
		graph.setLink(4, 3, 0);
		graph.setLink(5, 1, -1); // ends at a node outside the graph
		return graph; // node 4 has no links
	}

	@Test
	void leastCostTree() {
		Graph graph = graph();
		double[] entryTimes = new double[LENGTHS.length];
		// The travel time function records when each link is entered, so the entry times can be
		// checked.
		SpanningTree tree = new SpanningTree(graph, (time, link) -> {
			entryTimes[link] = time;
			return LENGTHS[link];
		}, (time, link, travelTime) -> travelTime);

		// The search starts at node 0 at time 100. A predicate answering false leaves out no link.
		Int2IntMap fromLinks = tree.calcSpanningTree_NodeFromLinks(0, 100.0, (node, link, cost, time) -> false);
		// The start node maps to -1, as it has no incoming tree link.
		assertEquals(-1, fromLinks.get(0));
		assertEquals(0, fromLinks.get(1));
		assertEquals(1, fromLinks.get(2));
		// Node 3 is reached over link 3 from node 2. Link 4 leads from 3 to 0, the other way.
		assertEquals(3, fromLinks.get(3));
		assertFalse(fromLinks.containsKey(4));
		// get on an unreached node returns the map's default, -1.
		assertEquals(-1, fromLinks.get(4));
		assertEquals(102.0, entryTimes[3]); // node 2 is reached at 100 + 1 + 1

		// leaving out link 1 makes the direct link the way to node 2
		fromLinks = tree.calcSpanningTree_NodeFromLinks(0, 0.0, (node, link, cost, time) -> link == 1);
		assertEquals(2, fromLinks.get(2));
		assertEquals(3, fromLinks.get(3));
		assertEquals(2, graph.getLink(fromLinks.get(3)).getFromNode());
	}

}

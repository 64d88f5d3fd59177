package com.welrania.via.queries.network.shortestpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.LinkImpl;
import com.welrania.via.data.network.NetworkImpl;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NodeImpl;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ShortestPathTreeTest {

	/**
	 * A-B-C over two links of 10 s, a direct link A-C of 30 s, C-D with free speed 0, E alone.
	 */
	static NetworkImpl network() {
		NetworkImpl net = new NetworkImpl();
		for (String id : new String[] { "A", "B", "C", "D", "E" }) {
			// All nodes sit at 0,0, so only link lengths and free speeds set the times.
			net.addNode(new NodeImpl(Id.create(id), 0, 0));
		}
		link(net, "AB", "A", "B", 10, 100);
		link(net, "BC", "B", "C", 10, 100);
		link(net, "AC", "A", "C", 10, 300);
		link(net, "CD", "C", "D", 0, 1);
		return net;
	}

	private static void link(NetworkImpl net, String id, String from, String to, double freespeed, double length) {
		net.addLink(new LinkImpl(Id.create(id), net.getNode(Id.create(from)), net.getNode(Id.create(to)), "car",
				freespeed, 1000, 1, length));
	}

	private static Node node(NetworkImpl net, String id) {
		return net.getNode(Id.create(id));
	}

	@Test
	void fastestPathsAndTravelTimes() {
		NetworkImpl net = network();
		// the paths leave at 08:00; travel times count from there
		ShortestPathTree tree = new ShortestPathTree(net, node(net, "A"), 8 * 3600);

		List<Link> path = tree.getPath(node(net, "C"));
		assertEquals(2, path.size());
		assertEquals(Id.create("AB"), path.get(0).getId());
		assertEquals(Id.create("BC"), path.get(1).getId());
		// 100 / 10 + 100 / 10 = 20 s, against 300 / 10 = 30 s on AC.
		assertEquals(20, tree.getTravelTime(node(net, "C")), 1e-9);

		assertTrue(tree.getPath(node(net, "A")).isEmpty());
		assertEquals(0, tree.getTravelTime(node(net, "A")), 1e-9);

		// free speed 0 is taken as the minimum free speed: D is reached after 1e8 s on CD
		assertEquals(20 + 1e8, tree.getTravelTime(node(net, "D")), 1);

		// E has no links: its path is null rather than empty as for the start A, and its time is
		// NaN rather than 0.
		assertNull(tree.getPath(node(net, "E")));
		assertTrue(Double.isNaN(tree.getTravelTime(node(net, "E"))));
		// A, B, C and D: the start counts as reached, E does not.
		assertEquals(4, tree.getReachedNodes().size());
	}

	@Test
	void linkPathCountsCountEveryReachedNodeBehindALink() {
		NetworkImpl net = network();
		Map<Id, Integer> counts = new ShortestPathTree(net, node(net, "A"), 0).getLinkPathCounts();
		// B, C and D lie behind AB, C and D behind BC, D behind CD; AC is not in the tree
		assertEquals(Map.of(Id.create("AB"), 3, Id.create("BC"), 2, Id.create("CD"), 1), counts);
	}
}

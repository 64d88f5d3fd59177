/*
 * Checks the table built from a shortest path tree rooted at A. Only reached nodes appear, sorted
 * by travel time, fastest first, with the time shown both formatted and in seconds.
 */
package com.welrania.via.queries.network.traveltime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.data.Id;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.network.LinkImpl;
import com.welrania.via.data.network.NetworkImpl;
import com.welrania.via.layers.network.NodeImpl;
import com.welrania.via.queries.network.shortestpath.ShortestPathTree;

import org.junit.jupiter.api.Test;

public class NetworkTravelTimeActionTest {

	@Test
	void tableListsReachedNodesFastestFirst() {
		NetworkImpl net = new NetworkImpl();
		for (String id : new String[] { "A", "B", "C", "X" }) {
			// All nodes share (0, 0), so only link lengths and speeds decide the times.
			net.addNode(new NodeImpl(Id.create(id), 0, 0));
		}
		// B after 90 s, C after 60 s, X not reached
		net.addLink(new LinkImpl(Id.create("AB"), net.getNode(Id.create("A")), net.getNode(Id.create("B")), "car", 10,
				1000, 1, 900));
		// At 10 m/s, link AC (600 m) takes 60 s and link AB (900 m) takes 90 s; X has no link, so
		// it is never reached.
		net.addLink(new LinkImpl(Id.create("AC"), net.getNode(Id.create("A")), net.getNode(Id.create("C")), "car", 10,
				1000, 1, 600));

		CustomTableModel table = NetworkTravelTimeAction.createTableModel(new ShortestPathTree(net,
				net.getNode(Id.create("A")), 0));

		// There are three rows: A, B and C. X is left out.
		assertEquals(3, table.getRowCount());
		// The root A comes first, with a travel time of 0.
		assertEquals("A", table.getValueAt(0, 0));
		assertEquals("C", table.getValueAt(1, 0));
		// 60 s is shown as 00:01:00 in column 1, and column 2 holds the same time as a double in
		// seconds.
		assertEquals("00:01:00", table.getValueAt(1, 1));
		assertEquals(60, (double) table.getValueAt(1, 2), 1e-9);
		// B, at 90 s, is the slowest and so comes last.
		assertEquals("B", table.getValueAt(2, 0));
	}
}

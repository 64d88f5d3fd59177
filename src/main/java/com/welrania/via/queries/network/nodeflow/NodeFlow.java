/*
 * Counts how vehicles turn through one network node, pairing each incoming link with each outgoing
 * link. calculateFlows runs four steps in order: it collects the links that end and start at the
 * node, sorts each list by the compass angle of the link's far end, fills flows with an empty
 * Connection for every in/out pair, and then walks every trip of every vehicle in the scenario,
 * recording each passage through the node. The inLinks, outLinks and flows fields are read
 * directly by NodeFlowTable once this has run.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NodeFlow {

	/**
	 * One link touching the node, with the angle of its far end; the angle stays NaN until
	 * sortInAndOutLinks fills it in.
	 */
	static class Direction {
		final Link link;
		double angle = Double.NaN;

		public Direction(Link link) {
			this.link = link;
		}
	}

	/**
	 * One turning movement from an in-link to an out-link; agents gets one entry each time a
	 * vehicle makes that turn.
	 */
	static class Connection {
		final Direction fromLink;
		final Direction toLink;
		final List<AgentTime> agents = new ArrayList<>();

		public Connection(Direction fromLink, Direction toLink) {
			this.fromLink = fromLink;
			this.toLink = toLink;
		}

		@Override
		public String toString() {
			return fromLink.link.getId() + "->" + toLink.link.getId() + ":" + agents.size();
		}
	}

	static class AgentTime {
		final Id agentId;
		final double time;

		public AgentTime(Id agentId, double time) {
			this.agentId = agentId;
			this.time = time;
		}
	}

	final Node node;
	private final Network network;
	final List<Direction> inLinks = new ArrayList<>();
	final List<Direction> outLinks = new ArrayList<>();
	/**
	 * Keyed first by in-link, then by out-link; initFlows fills every pair, so a lookup with a
	 * link that does not touch the node yields null.
	 */
	final Map<Link, Map<Link, Connection>> flows = new HashMap<>();
	private final Scenario scenario;

	public NodeFlow(Node node, Network network, Scenario scenario) {
		this.node = node;
		this.network = network;
		this.scenario = scenario;
	}

	/**
	 * The order matters: sorting needs the collected lists, initFlows builds its map from the
	 * sorted lists, and findFlows needs that map. Every call appends to the lists again, so a
	 * second call on the same instance adds each link a second time.
	 */
	void calculateFlows() {
		findInAndOutLinks();
		sortInAndOutLinks();
		initFlows();
		findFlows();
	}

	Map<Link, Map<Link, Connection>> getFlows() {
		return flows;
	}

	private void findInAndOutLinks() {
		for (Link link : network.getLinks()) {
			// A link that starts and ends at this node lands in both lists.
			if (link.getFromNode().getId() == node.getId()) {
				outLinks.add(new Direction(link));
			}
			if (link.getToNode().getId() == node.getId()) {
				inLinks.add(new Direction(link));
			}
		}
	}

	private void sortInAndOutLinks() {
		for (Direction d : inLinks) {
			Node fromNode = d.link.getFromNode();
			double dX = node.getX() - fromNode.getX();
			double dY = node.getY() - fromNode.getY();
			// The vector from the node to the far node is (-dX, dY), with the y sign flipped,
			// giving an angle in (-π, π]. A far node one unit to the east gives atan2(0, 1) = 0,
			// and one whose y is one unit smaller gives atan2(1, 0) = π/2.
			double angle = Math.atan2(dY, -dX);
			d.angle = angle;
		}
		for (Direction d : outLinks) {
			Node toNode = d.link.getToNode();
			double dX = node.getX() - toNode.getX();
			double dY = node.getY() - toNode.getY();
			double angle = Math.atan2(dY, -dX);
			d.angle = angle;
		}
		Comparator<Direction> sorter = (Direction o1, Direction o2) -> Double.compare(o1.angle, o2.angle);
		inLinks.sort(sorter);
		outLinks.sort(sorter);
	}

	private void initFlows() {
		for (Direction inLink : inLinks) {
			HashMap<Link, Connection> toLinks = new HashMap<>();
			flows.put(inLink.link, toLinks);
			for (Direction outLink : outLinks) {
				toLinks.put(outLink.link, new Connection(inLink, outLink));
			}
		}
	}

	private void findFlows() {
		for (VehicleTrack vehicle : scenario.vehicleTracks().values()) {
			for (VehicleTrack.Trip trip : vehicle.getTrips()) {
				Link prevLink = null;
				VehicleTrack.LinkIterator li = trip.getLinksIterator();
				while (li.hasNext()) {
					li.next();
					Link link = li.link();
					// On a trip's first link prevLink is null, and flows holds no null key, so
					// nothing is recorded; only a step from one of the node's in-links into the
					// following link counts.
					Map<Link, Connection> map = flows.get(prevLink);
					if (map != null) {
						Connection c = map.get(link);
						// The recorded time is when the vehicle entered the following link, that
						// is, when it left the node.
						c.agents.add(new AgentTime(vehicle.getId(), li.linkEnterTime()));
					}
					prevLink = link;
				}
			}
		}
	}

}

/*
 * Builds an index-based graph from one snapshot of a network. The constructor takes the node and
 * link arrays once, and each element's array position becomes its graph index. The two id-to-index
 * maps and the arrays then translate between network objects and graph indices. Nodes or links
 * added to the network afterwards are not part of this graph.
 */
package com.welrania.via.data.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.graph.Graph;
import com.welrania.utils.data.graph.InMemoryGraph;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkGraph {

	private static final Logger log = LogManager.getLogger(NetworkGraph.class);

	private final Graph graph;
	private final Node[] nodes;
	private final Link[] links;
	private final TObjectIntMap<Id> nodesIndices;
	private final TObjectIntMap<Id> linksIndices;

	public NetworkGraph(Network network) {
		log.info("create network graph...");
		this.nodes = network.getNodes();
		this.links = network.getLinks();
		// -1 is the no-entry value, so an id not in the map yields -1 instead of 0.
		this.nodesIndices = new TObjectIntHashMap<>(nodes.length, 0.8f, -1);
		this.linksIndices = new TObjectIntHashMap<>(links.length, 0.8f, -1);
		this.graph = new InMemoryGraph(nodes.length, links.length);

		for (int i = 0; i < nodes.length; i++) {
			Node node = nodes[i];
			nodesIndices.put(node.getId(), i);
			graph.setNode(i, node.getX(), node.getY());
		}

		for (int i = 0; i < links.length; i++) {
			Link link = links[i];
			linksIndices.put(link.getId(), i);
			// Endpoint indices come from the node map filled in the loop above. An endpoint whose
			// id is not among the network's nodes yields -1.
			graph.setLink(i, nodesIndices.get(link.getFromNode().getId()), nodesIndices.get(link.getToNode().getId()));
		}
		log.info("create network graph... done.");
	}
	
	public Graph getGraph() {
		return graph;
	}

	/**
	 * Returns -1 for a node whose id was not part of the network when this graph was built.
	 */
	public int getNodeIndex(Node node) {
		return nodesIndices.get(node.getId());
	}
	
	public int getLinkIndex(Link link) {
		return linksIndices.get(link.getId());
	}
	
	public Node getNode(int nodeIndex) {
		return this.nodes[nodeIndex];
	}
	
	public Link getLink(int linkIndex) {
		return this.links[linkIndex];
	}

}

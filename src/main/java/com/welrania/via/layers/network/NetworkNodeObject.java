package com.welrania.via.layers.network;

import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;
import com.welrania.via.queries.AbstractQueryObject;

/**
 * A node of a network layer, as an object that query actions can act upon.
 */
public class NetworkNodeObject extends AbstractQueryObject {

	private final Node node;
	private final Network network;
	private final NetworkLayer networkLayer;

	/**
	 * The three values are stored as given, with no check that the node belongs to this network or
	 * layer.
	 */
	public NetworkNodeObject(String name, Node node, Network network, NetworkLayer networkLayer) {
		super(name);
		this.node = node;
		this.network = network;
		this.networkLayer = networkLayer;
	}

	public Node getNode() {
		return node;
	}

	/**
	 * Returns the network data the node belongs to.
	 */
	public Network getNetwork() {
		return network;
	}

	public NetworkLayer getNetworkLayer() {
		return networkLayer;
	}

}

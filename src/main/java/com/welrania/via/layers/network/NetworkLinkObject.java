package com.welrania.via.layers.network;

import com.welrania.via.queries.AbstractQueryObject;

/**
 * A link of a network layer, as an object that query actions can act upon.
 */
public class NetworkLinkObject extends AbstractQueryObject {

	private final NetworkLayer layer;
	/**
	 * The layer may be null, as the constructor comment allows, so getLayer() can return null.
	 */
	private final Link link;

	/**
	 * @param layer the layer holding the link; may be null when the link is not taken from a layer
	 */
	public NetworkLinkObject(String name, NetworkLayer layer, Link link) {
		super(name);
		this.layer = layer;
		this.link = link;
	}

	/**
	 * Returns null for a link that was not taken from a layer.
	 */
	public NetworkLayer getLayer() {
		return layer;
	}

	public Link getLink() {
		return link;
	}

}

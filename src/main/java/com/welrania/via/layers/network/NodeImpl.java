package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Node;

/**
 * A node as the layer holds it, with its displayed coordinates. The data can be replaced, so one
 * instance may be reused as a container while nodes are visited one after the other.
 */
public class NodeImpl implements Node {

	private Id id;
	private double x;
	private double y;

	public NodeImpl(Id id, double x, double y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}

	/**
	 * Replaces the node's data.
	 */
	public void update(Id id, double x, double y) {
		// Fields are overwritten in place, so anyone still holding this instance sees the new
		// node; copy the values that must outlive the next update.
		this.id = id;
		this.x = x;
		this.y = y;
	}

	@Override
	public Id getId() {
		return id;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

}

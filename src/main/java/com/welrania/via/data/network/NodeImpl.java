package com.welrania.via.data.network;

import com.welrania.utils.data.Id;

/**
 * A node of a network as read from a file: its id and coordinates, which do not change.
 */
public class NodeImpl implements Node {

	private final Id id;
	private final double x;
	private final double y;

	/**
	 * Values are stored as given, with no checks, and never change afterwards.
	 */
	public NodeImpl(Id id, double x, double y) {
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

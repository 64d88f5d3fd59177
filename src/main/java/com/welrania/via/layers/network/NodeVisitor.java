package com.welrania.via.layers.network;

import com.welrania.via.data.network.Node;

/**
 * Receives the nodes found by {@link NetworkLayer#forEachNodeInRegion}.
 */
public interface NodeVisitor {

	/**
	 * The node given may be a reused instance, so copy what must be kept.
	 */
	public void visit(Node node);

}

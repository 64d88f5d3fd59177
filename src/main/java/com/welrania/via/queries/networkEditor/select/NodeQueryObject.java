/*
 * Carries a selected node to the query machinery together with its layer, the handler that found
 * it and the position to use. The x and y are stored separately because they may come from the
 * move mouse handler's current pointer position rather than from the node's own coordinates.
 */
package com.welrania.via.queries.networkEditor.select;

import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.AbstractQueryObject;
import com.welrania.via.queries.QueryHandler;

public class NodeQueryObject extends AbstractQueryObject {

	private final NetworkLayerImpl networkLayer;
	private final EditableNode editableNode;
	private final double x;
	private final double y;
	private final QueryHandler parent;


	public NodeQueryObject(String name, NetworkLayerImpl networkLayer, EditableNode editableNode, double x, double y,
						   QueryHandler parent) {
		super(name);
		this.networkLayer = networkLayer;
		this.editableNode = editableNode;
		this.x = x;
		this.y = y;
		this.parent = parent;
	}

	public NetworkLayerImpl getNetworkLayer() {
		return networkLayer;
	}

	public EditableNode getEditableNode() {
		return editableNode;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public QueryHandler getParent() {
		return parent;
	}
}

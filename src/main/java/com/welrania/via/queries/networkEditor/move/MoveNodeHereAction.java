/*
 * Query action that moves the node held by a node query object to the x and y stored in that query
 * object, through the layer's network editor.
 */
package com.welrania.via.queries.networkEditor.move;

import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.NetworkEditorQueryHandler;
import com.welrania.via.queries.networkEditor.select.NodeQueryObject;

public class MoveNodeHereAction implements QueryObjectAction {

	@Override
	public String getActionName() {
		return "Move selected node here";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		// Other query object types are ignored, and every path returns null, so the action yields
		// no query result.
		if (object instanceof NodeQueryObject) {
			NodeQueryObject nodeQueryObject = (NodeQueryObject) object;
			EditableNode editableNode = nodeQueryObject.getEditableNode();
			if (editableNode == null) {
				return null;
			}
			nodeQueryObject.getNetworkLayer().getNetworkEditor().updateNode(editableNode, nodeQueryObject.getX(), nodeQueryObject.getY());
		}
		return null;
	}

	@Override
	public boolean isSupported(QueryObject object) {
		if (object instanceof NodeQueryObject) {
			NodeQueryObject nodeQueryObject = (NodeQueryObject) object;
			// Offered only for node queries raised by the network editor's query handler that
			// actually hit a node.
			if (!(nodeQueryObject.getParent() instanceof NetworkEditorQueryHandler)) {
				return false;
			}
			if (nodeQueryObject.getEditableNode() != null) {
				return true;
			}
		}
		return false;
	}

}

/*
 * Offers a "Remove node" entry for a node picked on the map; running it deletes the node through
 * the network layer's editor and then asks that editor to redraw. Only a NodeQueryObject whose
 * parent is a RemoveNodesAndLinksQueryHandler and that holds an editable node qualifies.
 */
package com.welrania.via.queries.networkEditor.remove;

import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.NodeQueryObject;

/**
 * Handles right-click actions for the node
 */
public class RemoveNodeAction implements QueryObjectAction {

	@Override
	public String getActionName() {
		return "Remove node";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof NodeQueryObject) {
			NodeQueryObject nodeQueryObject = (NodeQueryObject) object;
			EditableNode editableNode = nodeQueryObject.getEditableNode();
			if (editableNode == null) {
				return null;
			}
			if (!(nodeQueryObject.getParent() instanceof RemoveNodesAndLinksQueryHandler)) {
				return null;
			}

			nodeQueryObject.getNetworkLayer().getNetworkEditor().removeNode(editableNode);
			// The redraw comes after the removal, so the map no longer shows the deleted node.
			nodeQueryObject.getNetworkLayer().getNetworkEditor().triggerRedraw();
		}

		return null;
	}

	public boolean isSupported(QueryObject object) {
		if (object instanceof NodeQueryObject) {
			NodeQueryObject nodeQueryObject = (NodeQueryObject) object;
			if (!(nodeQueryObject.getParent() instanceof RemoveNodesAndLinksQueryHandler)) {
				return false;
			}
			if (nodeQueryObject.getEditableNode() != null) {
				return true;
			}
		}

		return false;
	}
}

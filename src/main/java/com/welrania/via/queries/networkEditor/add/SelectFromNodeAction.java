/*
 * Query action that puts a clicked node's id into the add-link settings panel as the link's from
 * node. It is offered only for node query objects whose parent is an AddLinkQueryHandler and that
 * hold an editable node. doAction checks the same conditions before writing.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.NodeQueryObject;

public class SelectFromNodeAction implements QueryObjectAction {
	public SelectFromNodeAction() {
	}

	@Override
	public String getActionName() {
		return "Select as from node";
	}

	@Override
	public QueryResult doAction(QueryObject queryObject) {
		if (queryObject instanceof NodeQueryObject) {
			NodeQueryObject nodeQueryObject = (NodeQueryObject) queryObject;
			EditableNode editableNode = nodeQueryObject.getEditableNode();
			if (editableNode == null)
				return null;

			// The parent check lets the cast below succeed and keeps the action from touching
			// other handlers' panels.
			if (!(nodeQueryObject.getParent() instanceof AddLinkQueryHandler))
				return null;

			AddLinkQueryHandler queryHandler = (AddLinkQueryHandler) nodeQueryObject.getParent();
			AddLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();

			settingsPanel.setFromNodeId(editableNode.getId());
		}

		// Every path returns null; the panel update is the whole effect.
		return null;
	}

	public boolean isSupported(QueryObject queryObject) {
		if (queryObject instanceof NodeQueryObject) {
			NodeQueryObject nodeQueryObject = (NodeQueryObject) queryObject;
			if (!(nodeQueryObject.getParent() instanceof AddLinkQueryHandler))
				return false;
			if (nodeQueryObject.getEditableNode() != null)
				return true;
		}
		return false;
	}
}

/*
 * Offers a "Remove link" entry for a link picked on the map; running it deletes that link through
 * the network layer's editor. Both isSupported and doAction accept only a LinkQueryObject whose
 * parent is a RemoveNodesAndLinksQueryHandler and that holds an editable link.
 */
package com.welrania.via.queries.networkEditor.remove;

import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.LinkQueryObject;

/**
 * Handles right-click actions for the link
 */
public class RemoveLinkAction implements QueryObjectAction {
	
	@Override
	public String getActionName() {
		return "Remove link";
	}
	
	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof LinkQueryObject) {
			LinkQueryObject linkQueryObject = (LinkQueryObject)object;
			EditableLink editableLink = linkQueryObject.getEditableLink(); 
			if (editableLink == null) return null;
			if (!(linkQueryObject.getParent() instanceof RemoveNodesAndLinksQueryHandler))
				return null;
			
			linkQueryObject.getNetworkLayer().getNetworkEditor().removeLink(editableLink);
		}

		// Returns null whether or not a link was removed, so callers cannot tell from the result.
		return null;
	}
	
	public boolean isSupported(QueryObject object) {
		if (object instanceof LinkQueryObject) {
			LinkQueryObject linkQueryObject = (LinkQueryObject)object;
			if (!(linkQueryObject.getParent() instanceof RemoveNodesAndLinksQueryHandler))
				return false;
			if (linkQueryObject.getEditableLink() != null) 
				return true;
		}

		return false;
	}
}

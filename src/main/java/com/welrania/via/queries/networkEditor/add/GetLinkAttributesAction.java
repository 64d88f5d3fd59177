/*
 * Query action that copies a selected link's modes, free speed, capacity and lane count into the
 * add-link handler's settings panel, so a new link can start from those values. It applies only to
 * link query objects whose parent is an AddLinkQueryHandler and that hold an editable link.
 * isSupported tests exactly these conditions, and doAction checks them before it writes.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.networkEditor.select.LinkQueryObject;

public class GetLinkAttributesAction implements QueryObjectAction {
	public GetLinkAttributesAction() {
	}

	@Override
	public String getActionName() {
		return "Get link attributes";
	}

	@Override
	public QueryResult doAction(QueryObject queryObject) {
		if (queryObject instanceof LinkQueryObject) {
			LinkQueryObject linkQueryObject = (LinkQueryObject) queryObject;
			EditableLink editableLink = linkQueryObject.getEditableLink();
			if (editableLink == null)
				return null;

			// The parent check lets the cast below succeed and ties the update to the handler that
			// produced the selection.
			if (!(linkQueryObject.getParent() instanceof AddLinkQueryHandler))
				return null;

			AddLinkQueryHandler queryHandler = (AddLinkQueryHandler) linkQueryObject.getParent();
			AddLinkQuerySettingsPanel settingsPanel = queryHandler.getSettingsPanel();

			settingsPanel.setModes(editableLink.getModes());
			settingsPanel.setFreespeed(editableLink.getFreespeed());
			settingsPanel.setCapacity(editableLink.getCapacity());
			settingsPanel.setNOfLanes(editableLink.getNumberOfLanes());
		}

		// Every path returns null; the action's only effect is filling the panel fields.
		return null;
	}

	public boolean isSupported(QueryObject queryObject) {
		if (queryObject instanceof LinkQueryObject) {
			LinkQueryObject linkQueryObject = (LinkQueryObject) queryObject;
			if (!(linkQueryObject.getParent() instanceof AddLinkQueryHandler))
				return false;
			if (linkQueryObject.getEditableLink() != null)
				return true;
		}
		return false;
	}
}

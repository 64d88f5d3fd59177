/*
 * Holds the result of a split-link query: the selected editor link, its handler, the layer and a
 * showDirection flag. It draws nothing and offers no settings panel. Its name and query object
 * both use the label "Link <id>", and both return null when no link is set.
 */
package com.welrania.via.queries.networkEditor.split;

import com.welrania.via.ViaDrawer;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.networkEditor.select.LinkQueryObject;

import java.util.LinkedHashMap;

public class SplitLinkQueryResult implements QueryResult {

	 /**
	  * May be null; getName and getQueryObject then return null.
	  */
	 EditableLink selectedLink;
	 SplitLinkQueryHandler queryHandler;
	 final NetworkLayerImpl networkLayer;
	 boolean showDirection = true;
	
	
	public SplitLinkQueryResult(EditableLink selectedLink, SplitLinkQueryHandler addLinkQueryHandler,
			NetworkLayerImpl networkLayer) {
		this.selectedLink = selectedLink;
		this.queryHandler = addLinkQueryHandler;
		this.networkLayer = networkLayer;
	}

	@Override
	public void remove() {		
		// nothing by default
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		//do nothing
	}
	
	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return null;
	}

	@Override
	public String getName() {
		if(selectedLink != null) {
			return "Link " + selectedLink.getId();
		}

		return null;
	}

	@Override
	public QueryObject getQueryObject() {
		if(selectedLink != null) {
			// The query object reuses this result's handler and layer, so it refers to the same
			// split-mode context.
			return new LinkQueryObject("Link " + selectedLink.getId(), networkLayer, selectedLink, queryHandler);
		}
		return null;
	}
	
	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		// not implemented yet
		return null;
	}

	

}

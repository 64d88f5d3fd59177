/*
 * Carries a link picked from a network layer as a named query object. It keeps the layer, the link
 * and the query handler that produced it so other code can act on that link; all three are set
 * once in the constructor and only read afterwards.
 */
package com.welrania.via.queries.networkEditor.select;

import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.AbstractQueryObject;
import com.welrania.via.queries.QueryHandler;

public class LinkQueryObject extends AbstractQueryObject {

	private final NetworkLayerImpl networkLayer;
	private final EditableLink editableLink;
	private final QueryHandler parent;

	public LinkQueryObject(String name, NetworkLayerImpl networkLayer, EditableLink editableLink, QueryHandler parent) {
		super(name);
		
		this.networkLayer = networkLayer;
		this.editableLink = editableLink;
		this.parent = parent;
	}
	
	public NetworkLayerImpl getNetworkLayer() {
		return networkLayer;
	}
	
	public EditableLink getEditableLink() {
		return editableLink;
	}
	
	public QueryHandler getParent() {
		return parent;
	}
}

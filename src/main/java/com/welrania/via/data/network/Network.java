/*
 * Read access to a network's nodes and links, their attribute stores and network-wide attributes.
 * It also offers an index-based graph view and a switch for using link detail geometry.
 */
package com.welrania.via.data.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import java.util.Map;

public interface Network {

	Map<String, Object> getNetworkAttributes();

	int getNodesCount();

	Node[] getNodes();

	Node getNode(Id id);

	ObjectAttributes getNodeAttributes();

	int getLinksCount();

	Link[] getLinks();

	Link getLink(Id id);

	ObjectAttributes getLinkAttributes();

	NetworkGraph asGraph();

	boolean useLinkDetails();
	
	public void useLinkDetails(boolean useDetails);

}

/*
 * Keeps nodes and links in maps keyed by id, together with attribute stores for nodes, links and
 * the network. asGraph builds a NetworkGraph on first use and caches it until addNode or addLink
 * clears the cache. setLinkDetails turns detail coordinates into flat float x,y arrays on LinkImpl
 * links.
 */
package com.welrania.via.data.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;

import gnu.trove.map.hash.THashMap;

import java.util.HashMap;
import java.util.Map;

public class NetworkImpl implements Network {

	private final Map<Id, Link> links = new THashMap<>();
	private final Map<Id, Node> nodes = new THashMap<>();
	private NetworkGraph graph = null;
	private final Map<String, Object> networkAttributes = new HashMap<>(3);
	private final ObjectAttributes nodeAttributes = new ObjectAttributes();
	private final ObjectAttributes linkAttributes = new ObjectAttributes();

	private boolean useLinkDetails = false;

	@Override
	public Map<String, Object> getNetworkAttributes() {
		return networkAttributes;
	}
	
	@Override
	public int getLinksCount() {
		return links.size();
	}

	@Override
	public final Link[] getLinks() {
		// Builds a new array on each call, in the map's iteration order. NetworkGraph takes its
		// link indices from this order.
		return links.values().toArray(new Link[] { });
	}

	@Override
	public final Link getLink(Id id) {
		return links.get(id);
	}

	@Override
	public ObjectAttributes getLinkAttributes() {
		return linkAttributes;
	}
	
	public final void addLink(Link link) {
		// A link with an id already present replaces the old one. Dropping the cached graph makes
		// the next asGraph call rebuild it with the change.
		links.put(link.getId(), link);
		graph = null;
	}

	@Override
	public int getNodesCount() {
		return nodes.size();
	}

	@Override
	public final Node[] getNodes() {
		return nodes.values().toArray(new Node[] { });
	}

	@Override
	public final Node getNode(Id id) {
		return nodes.get(id);
	}

	@Override
	public ObjectAttributes getNodeAttributes() {
		return nodeAttributes;
	}
	
	public final void addNode(Node node) {
		nodes.put(node.getId(), node);
		graph = null;
	}

	/**
	 * Only links already added are updated, and only LinkImpl instances. A link with no entry or
	 * an empty entry gets the shared NO_DETAILS array. Entries for ids that are not in the network
	 * are ignored.
	 */
	public void setLinkDetails(Map<Id,Coord[]> details) {
		
		for (Link link : links.values()) {
			if (link instanceof LinkImpl) {
				Coord[] coords = details.get(link.getId());
				if (coords == null || coords.length == 0) {
					((LinkImpl) link).setLinkDetails(LinkImpl.NO_DETAILS);
				} else {
	
					// Transform details coordinated to float.
					float[] xys = new float[coords.length * 2];
					// Interleaves coordinates: points (1,2) and (3,4) become {1,2,3,4}.
					for (int i = 0; i < coords.length; i++) {
						xys[i * 2] = (float) coords[i].getX();
						xys[i * 2 + 1] = (float) coords[i].getY();
					}
	
					((LinkImpl) link).setLinkDetails(xys);
				}
			}
		}
		
	}

	@Override
	public NetworkGraph asGraph() {
		// Reads the field once, so the null check and the returned value use the same reference.
		NetworkGraph graph = this.graph;
		if (graph == null) {
			graph = new NetworkGraph(this);
			this.graph = graph;
		}
		return graph;
	}
	
	@Override
	public boolean useLinkDetails() {
		return useLinkDetails;
	}

	@Override
	public void useLinkDetails(boolean useDetails) {
		// Only stores the flag; nothing in this class reads it except the getter.
		this.useLinkDetails = useDetails;
	}

	
}

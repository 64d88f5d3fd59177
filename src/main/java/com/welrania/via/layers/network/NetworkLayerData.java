package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.network.Node;

/**
 * Managed network layer data.
 *
 */
// TODO [netview] better split this one up:
// - initializing network
// - iterating links
// - iterating nodes
public interface NetworkLayerData {

	public boolean isInitialized(); 

	public void abortInitialization();

	/**
	 * Sets the base and target CRS.
	 * 
	 * @param crs The CRS of the network loaded
	 * @param transformation The transformation from this network's CRS to the
	 *        "internal" CRS or null if the network uses the desired CRS.
	 */
	public void setKnownCrs(Preferences.KnownCrs crs, CoordinateTransformation transformation);

	public Preferences.KnownCrs getBaseCrs();

	public Preferences.KnownCrs getUsedCrs();

	public CoordinateTransformation getCoordinateTransformation();

	// links

	public int getLinksCount();

	/**
	 * Link by dense index; the loaders below write into a caller-owned container instead of
	 * allocating.
	 */
	public Link getLink(int n);

	/**
	 * Loads the link data into the given tmpLink container without checking
	 * for out-of-bounds access.
	 * 
	 * @param n Link index.
	 * @param tmpLink Link data is written here.
	 */
	public void loadLink(int n, LinkImpl tmpLink); 

	public Link getLink(Id id);

	public com.welrania.via.data.network.Link[] getLinks();
	
	public VisualIntAreaQuadTree getLinkQuadTree();

	public NetworkLayer.LinkIterator linkIterator();

	// nodes

	public void setOffset(final int offset);

	public int getNodesCount();

	public Node getNode(int n); 

	/**
	 * Loads the node data into the given tmpNode container without checking
	 * for out-of-bounds access.
	 * 
	 * @param n Node index.
	 * @param tmpNode Node data is written here.
	 */
	public void loadNode(int n, NodeImpl tmpNode);

	public Node getNode(Id id);
	
	public Node[] getNodes();

	public VisualIntQuadTree getNodeQuadTree(); 

	public NetworkLayer.NodeIterator nodeIterator(); 

	/**
	 * Looks up the dense index used by the quad trees and by the loaders.
	 */
	public int getNodeIndex(Id id);

	public int getLinkIndex(Id id);

	public boolean hasLinkDetails();
}

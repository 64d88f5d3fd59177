package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.layers.Layer;

import java.util.Collection;

/**
 * A layer that shows a network: its links and nodes in the layer's coordinates, with their
 * attributes.
 */
public interface NetworkLayer extends Layer {

	/**
	 * Walks over all links of the layer.
	 */
	public interface LinkIterator {
		/**
		 * Used like a plain iterator: call next only after hasNext returned true.
		 */
		public boolean hasNext();

		public Link next();
	}

	/**
	 * Walks over all nodes of the layer.
	 */
	public interface NodeIterator {
		public boolean hasNext();

		public Node next();
	}

	public Scenario getScenario();

	/**
	 * Returns the network data the layer shows.
	 */
	public Network getNetwork();

	/**
	 * Returns the coordinate reference system of the layer's coordinates.
	 */
	public Preferences.KnownCrs getUsedCrs();

	/**
	 * Returns the sideways offset of the drawn links, as set in the layer's settings; a negative
	 * offset draws on the left side.
	 */
	public int getOffset();

	/**
	 * Returns the size of the circle drawn for a link from a node to itself.
	 */
	public float getCircleSize();

	public NetworkLinksAttributesManager getLinkAttributesManager();

	public NetworkNodesAttributesManager getNodeAttributesManager();

	/**
	 * Draws a link the way the layer draws its links, at least as wide as the layer draws it.
	 */
	public void drawLink(ViaDrawer drawer, Link link, float width, boolean showDirection);

	/**
	 * Calls the visitor for every node inside the given rectangle.
	 */
	public void forEachNodeInRegion(double minX, double minY, double maxX, double maxY, NodeVisitor visitor);

	/**
	 * Returns null while the layer holds no network.
	 */
	public LinkIterator linkIterator();

	/**
	 * Returns null while the layer holds no network.
	 */
	public NodeIterator nodeIterator();

	public Node[] getNodes();

	public Link getLink(Id id);

	public Node getNode(Id id);

	/**
	 * Returns one link. When several are equally near, getAllNearestLinks returns all of them.
	 */
	public Link getNearestLink(float x, float y);

	/**
	 * Returns all links at the smallest distance from the given point.
	 */
	public Collection<Link> getAllNearestLinks(float x, float y);

	/**
	 * Returns one node. When several are equally near, getAllNearestNodes returns all of them.
	 */
	public Node getNearestNode(float x, float y);

	/**
	 * Returns all nodes at the smallest distance from the given point.
	 */
	public Collection<Node> getAllNearestNodes(float x, float y);

}

package com.welrania.via.queries.network.routing;

import com.welrania.via.ViaModel;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.network.LinkQueryResult;
import com.welrania.via.queries.network.shortestpath.ShortestPathTree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the fastest route at free speed on a network layer from the node nearest to the start of
 * a dragged line to the node nearest to its end, and shows the route's links.
 */
public class NetworkRouterQuery implements QueryHandler {

	private static final Logger log = LogManager.getLogger(NetworkRouterQuery.class);

	private final ViaModel model;
	private final NetworkLayer networkLayer;

	public NetworkRouterQuery(ViaModel model, NetworkLayer networkLayer) {
		this.model = model;
		this.networkLayer = networkLayer;
	}

	@Override
	public String getName() {
		return "Network Router";
	}

	/**
	 * A route needs two positions, so a single click gives no result.
	 */
	@Override
	public QueryResult doQuery(Position position) {
		// Not supported: a route needs a start and an end
		return null;
	}

	/**
	 * Returns null when the layer holds no network, when both ends are nearest to the same node,
	 * or when the end node cannot be reached.
	 */
	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		// Each end snaps to its nearest node. A dragged line that is far from any node still
		// routes between the nearest ones.
		Node fromNode = this.networkLayer.getNearestNode(position1.modelX, position1.modelY);
		Node toNode = this.networkLayer.getNearestNode(position2.modelX, position2.modelY);
		if (fromNode == null || toNode == null) {
			return null;
		}
		// The route leaves at the model's current time.
		ShortestPathTree tree = new ShortestPathTree(this.networkLayer.getNetwork(), fromNode,
				this.model.timeModel().getCurrentTime());
		List<com.welrania.via.data.network.Link> path = tree.getPath(toNode);
		// null means the end node is not in the tree, so no path from the start node reaches it.
		if (path == null) {
			log.info("no route from node " + fromNode.getId() + " to node " + toNode.getId());
			return null;
		}
		// Both ends are nearest to the same node, which gives an empty path. There is nothing to
		// show.
		if (path.isEmpty()) {
			return null;
		}
		// The tree returns links of the data network. Each one is looked up by id to get the
		// layer's own Link, and the path order is kept.
		List<Link> links = new ArrayList<>(path.size());
		for (com.welrania.via.data.network.Link link : path) {
			links.add(this.networkLayer.getLink(link.getId()));
		}
		return new LinkQueryResult(links, this.networkLayer, this.model);
	}

	@Override
	public JComponent quickQuery(Position position) {
		// Not supported
		return null;
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}
}

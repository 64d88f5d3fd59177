package com.welrania.via.queries.network.shortestpath;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkNodeObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

/**
 * Shows the fastest paths at free speed from a node to all nodes it reaches.
 */
public class NetworkShortestPathsAction implements QueryObjectAction {

	private final ViaModel model;

	public NetworkShortestPathsAction(ViaModel model) {
		this.model = model;
	}

	@Override
	public String getActionName() {
		return "Shortest Paths";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		// Other query objects produce nothing.
		if (object instanceof NetworkNodeObject) {
			NetworkNodeObject no = (NetworkNodeObject) object;
			// The paths leave at the model's current time.
			ShortestPathTree tree = new ShortestPathTree(no.getNetwork(), no.getNode(),
					this.model.timeModel().getCurrentTime());
			// The result gets, for each link, how many reached nodes have paths that run over it.
			// It does not get the paths themselves.
			return new ShortestPathsResult(no.getNode(), no.getNetworkLayer(), tree.getLinkPathCounts());
		}
		return null;
	}

	/**
	 * Returns true for every object. doAction therefore checks the type itself and returns null
	 * for anything that is not a node.
	 */
	@Override
	public boolean isSupported(QueryObject object) {
		return true;
	}
}

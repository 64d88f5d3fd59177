package com.welrania.via.queries.network.traveltime;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.data.network.Node;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.layers.network.NetworkNodeObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.network.shortestpath.ShortestPathTree;

import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;

/**
 * Lists the travel times at free speed from a node to all nodes it reaches, fastest first, in a
 * separate window.
 */
public class NetworkTravelTimeAction implements QueryObjectAction {

	private final ViaModel model;

	public NetworkTravelTimeAction(ViaModel model) {
		this.model = model;
	}

	@Override
	public String getActionName() {
		return "Travel Times";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		// Other query objects produce nothing. Results appear in a separate window, and null is
		// always returned.
		if (object instanceof NetworkNodeObject) {
			NetworkNodeObject no = (NetworkNodeObject) object;
			// The paths leave at the model's current time.
			ShortestPathTree tree = new ShortestPathTree(no.getNetwork(), no.getNode(),
					this.model.timeModel().getCurrentTime());
			JTable table = new JTable(createTableModel(tree));
			// Each call opens a new window; earlier ones stay open.
			ChartInfoWindow window = new ChartInfoWindow(this.model);
			window.setTitle("Travel Times from Node " + no.getNode().getId());
			window.setTable(table, null);
			window.setVisible(true);
		}
		return null;
	}

	/**
	 * One row per reached node, the start node first with 00:00:00: its id, the travel time and
	 * the travel time in seconds.
	 */
	static CustomTableModel createTableModel(ShortestPathTree tree) {
		CustomTableModel tableModel = new CustomTableModel(0, 3)
				.columnNames("Node", "Travel Time", "Travel Time [s]")
				.columnClasses(String.class, String.class, Double.class)
				.makeReadOnly();
		List<Node> nodes = tree.getReachedNodes();
		// Ascending by travel time, so the start node at zero comes first; List.sort is stable, so
		// equal times keep the order getReachedNodes gave.
		nodes.sort(Comparator.comparingDouble(tree::getTravelTime));
		for (Node node : nodes) {
			double travelTime = tree.getTravelTime(node);
			// The third cell is the raw Double, matching the column class declared above.
			tableModel.addRow(new Object[] { node.getId().toString(), Time.writeTime(travelTime), travelTime });
		}
		return tableModel;
	}

	@Override
	public boolean isSupported(QueryObject object) {
		// Offered for every query object; doAction does nothing for those that aren't a
		// NetworkNodeObject.
		return true;
	}
}

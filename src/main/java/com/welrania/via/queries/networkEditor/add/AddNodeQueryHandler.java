/*
 * Creates add-node query results for single positions and gives each one a settings panel that is
 * built on first request and then reused. Each result takes the position's model coordinates and
 * fills that shared panel with its proposed id and coordinates. quickQuery returns only a tooltip
 * showing those coordinates, and a query with two positions gives no result.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * QueryHandler for adding nodes to the network
 */
public class AddNodeQueryHandler implements QueryHandler {
	private final NetworkLayerImpl networkLayer;
	private final ViaModel model;

	/**
	 * Stays null until getSettingsPanel first needs it, so the panel is created at most once per
	 * handler.
	 */
	private AddNodeQuerySettingsPanel settingsPanel = null;

	public AddNodeQueryHandler(ViaModel model, NetworkLayerImpl networkLayer) {
		this.model = model;
		this.networkLayer = networkLayer;
	}

	public String getName() {
		return "Add Node to the Network";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// Without a network layer no node can be placed, so no result is offered.
		if (networkLayer == null) return null;
		return new AddNodeQueryResult(position.modelX, position.modelY, model, networkLayer, this);
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		return null;
	}

	@Override
	public AddNodeQuerySettingsPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new AddNodeQuerySettingsPanel(model, networkLayer);
		}

		return settingsPanel;
	}

	public JComponent quickQuery(Position position) {
		JToolTip tip = new JToolTip();

		tip.setTipText("<html>x=" + position.modelX + "<br>y=" + position.modelY + "</html>");
		
		return tip;
	}
}

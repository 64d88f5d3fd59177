/*
 * Query handler that finds the network link nearest to a clicked position and writes its id into a
 * text field. Only the single-position query does anything. The two-position query, settings panel
 * and quick query all return null.
 */
package com.welrania.via.extensions.countsEditor.layer;

import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LinkQuery implements QueryHandler {
	
	private final NetworkLayer networkLayer;
	private final JTextField textField;
		
	public LinkQuery(JTextField textField, NetworkLayer layer) {
		this.textField = textField;
		this.networkLayer = layer;
	}
	
	@Override
	public String getName() {
		return "New Link for Counts";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// Without a network layer there is nothing to search, so the query leaves the text field
		// unchanged.
		if (networkLayer == null) {
			return null;
		}
		
		float queryX = position.modelX;
		float queryY = position.modelY;
		
		// When the position carries a target coordinate, that coordinate is searched instead of
		// the model coordinate.
		if (position.hasTarget) {
			queryX = position.targetX;
			queryY = position.targetY;
		}
		
		Link link = networkLayer.getNearestLink(queryX, queryY);
		
		// If no link is found, the text field keeps its previous text.
		if (link!=null) {
			textField.setText(link.getId().toString());
		}
		// The selected link is reported through the text field, not as a query result
		return null;
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		return null;
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}
	
	@Override
	public JComponent quickQuery(Position position) {
		return null;
	}
	
}

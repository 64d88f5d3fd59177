/*
 * Resolves a map position into something the add-link tool can act on: a node if one lies within a
 * zoom-scaled pick radius, otherwise the nearest link. doQuery wraps the hit in an
 * AddLinkQueryResult that shares this handler and the network layer. That result reads the lazily
 * created settings panel back through getSettingsPanel to draw its preview. quickQuery runs the
 * same node-then-link search but returns a tooltip, and it also checks the link's distance before
 * accepting it.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JComponent;
import javax.swing.JToolTip;

public class AddLinkQueryHandler implements QueryHandler {

	private final NetworkLayerImpl networkLayer;
	private final ViaModel model;

	/**
	 * Created on the first getSettingsPanel call and reused afterwards, so every result from this
	 * handler reads the same from and to node fields.
	 */
	private AddLinkQuerySettingsPanel settingsPanel = null;

	public AddLinkQueryHandler(ViaModel model, NetworkLayerImpl networkLayer) {
		this.model = model;

		this.networkLayer = networkLayer;
	}

	public String getName() {
		return "Add Link to the Network";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// if there is no network: return 
		if (networkLayer == null) return null;

		// first check for nodes near the position
		EditableNode node = networkLayer.getNetworkEditor().getNearestNode(position.modelX, position.modelY);
		if (node != null) {
			// check the distance
			double dx = node.getX() - position.modelX;
			double dy = node.getY() - position.modelY;
			double squaredDist = dx * dx + dy * dy;
			// The pick radius is 8 screen pixels in model units, compared squared to avoid a
			// square root; at zoom 2 the limit is 64 / 2 / 2 = 16, so a node up to 4 model units
			// away is picked.
			double squaredMaxDist = 64.0f / model.getView().getZoomLevel() / model.getView().getZoomLevel();

			if (squaredDist <= squaredMaxDist) {
				// create query object
				return new AddLinkQueryResult(node, this, networkLayer);
			}
		}

		// then search for links close to the position
		EditableLink link = networkLayer.getNetworkEditor().getNearestLink(position.modelX, position.modelY);

		// Unlike quickQuery, the nearest link is taken here without a distance limit.
		if (link != null) {
			// create query object
			return new AddLinkQueryResult(link, this, networkLayer);
		}

		return null;
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		// Two-point (area) queries are not handled by this tool and always yield null.
		return null;
	}

	@Override
	public AddLinkQuerySettingsPanel getSettingsPanel() {
		if (settingsPanel == null) {
			settingsPanel = new AddLinkQuerySettingsPanel(model, networkLayer);
		}
		return settingsPanel;
	}

	public JComponent quickQuery(Position position) {
		// if there is no network: return
		if (networkLayer == null) return null;

		// first check for nodes near the position
		EditableNode node = networkLayer.getNetworkEditor().getNearestNode(position.modelX, position.modelY);
		if (node != null) {
			// check the distance
			double dx = node.getX() - position.modelX;
			double dy = node.getY() - position.modelY;
			double squaredDist = dx * dx + dy * dy;
			double squaredMaxDist = 64.0f / model.getView().getZoomLevel() / model.getView().getZoomLevel();

			if (squaredDist <= squaredMaxDist) {
				// create tooltip
				JToolTip tip = new JToolTip();
				tip.setTipText("Node " + node.getId());
				return tip;
			}
		}

		// then search for links close to the position
		EditableLink link = networkLayer.getNetworkEditor().getNearestLink(position.modelX, position.modelY);

		if (link != null) {
			// check the distance
			double dist = CoordUtils.calcDistanceToLineSegment(position.modelX, position.modelY, link.getFromX(), link.getFromY(), link.getToX(), link.getToY());
			// Same 8-pixel radius as the node test, unsquared because the segment distance is a
			// real distance; at zoom 2 a link within 4 model units counts.
			double maxDist = 8.0f / model.getView().getZoomLevel();
			if (dist <= maxDist) {
				// create tooltip
				JToolTip tip = new JToolTip();
				tip.setTipText("Link " + link.getId());
				return tip;
			}

		}

		return null;
	}

}

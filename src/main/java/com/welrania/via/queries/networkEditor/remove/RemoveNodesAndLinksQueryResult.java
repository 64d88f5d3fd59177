package com.welrania.via.queries.networkEditor.remove;

import com.welrania.via.ViaDrawer;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.networkEditor.select.LinkQueryObject;
import com.welrania.via.queries.networkEditor.select.NodeQueryObject;

import java.util.LinkedHashMap;
import java.util.List;

import processing.core.PApplet;

/**
 * The result of the remove nodes and links query.
 * 
 * This includes the lists of selected nodes and links, and drawing them.
 */
public class RemoveNodesAndLinksQueryResult implements QueryResult {
	/**
	 * Package-private so the settings panel can read the lists. They are stored as passed to the
	 * constructor.
	 */
	final List<EditableNode> selectedNodes;
	final List<EditableLink> selectedLinks;

	private final RemoveNodesAndLinksQueryHandler queryHandler;
	private final NetworkLayerImpl networkLayer;

	// Display settings
	boolean showDirection = true;
	/**
	 * Opaque ARGB values, as expected by stroke.
	 */
	private int nodeColor = 0xffff8000;
	int linkColor = 0xffff8000;

	RemoveNodesAndLinksQueryResult(List<EditableNode> selectedNodes, List<EditableLink> selectedLinks,
			RemoveNodesAndLinksQueryHandler addLinkQueryHandler, NetworkLayerImpl networkLayer) {
		this.selectedNodes = selectedNodes;
		this.selectedLinks = selectedLinks;

		this.queryHandler = addLinkQueryHandler;
		this.networkLayer = networkLayer;
	}

	/**
	 * Nothing to remove.
	 */
	@Override
	public void remove() {
	}

	/**
	 * Draw the set of selected nodes and links.
	 */
	@Override
	public void display(ViaDrawer drawer, float time) {
		PApplet g = drawer.getPGraphics();

		// The stroke weight is scaled by the zoom level so it keeps a constant
		// size on screen.
		g.strokeWeight(3.0f / drawer.getPainter().getZoomLevel());
		g.noFill();

		// The node is always drawn with the same constant size on screen.
		float width = 7 / drawer.getPainter().getZoomLevel();

		// Get the offset so that we draw things in the correct position.
		float offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), networkLayer.getModel().isWgs84());

		// Draw the selected nodes.
		if (selectedNodes != null) {
			g.stroke(nodeColor);

			for (EditableNode editableNode : selectedNodes) {
				g.ellipse((float) editableNode.getX(), (float) editableNode.getY(), width, width);
			}
		}

		// Draw the selected links.
		if (selectedLinks != null) {
			g.stroke(linkColor);

			for (EditableLink editableLink : selectedLinks) {
				if (showDirection)
					editableLink.displayWithDirection(drawer, networkLayer.getCircleSize(), offset);
				else
					editableLink.display(drawer, networkLayer.getCircleSize(), offset);
			}
		}
	}

	// --------------------------------------------------------------------------------

	/**
	 * Create a settings panel for this result, listing the selected nodes and
	 * links.
	 */
	public QueryResultSettingsPanel createSettingsPanel() {
		return new RemoveNodesAndLinkQueryResultPanel(this, networkLayer.getModel());
	}

	@Override
	public String getName() {
		return "Selected nodes and links to remove";
	}

	@Override
	public QueryObject getQueryObject() {
		// A query object exists only for exactly one node or exactly one link. Mixed or multiple
		// selections give null, so no right-click action applies. The handler is passed as the
		// parent, which the remove actions require.
		if (selectedNodes.size() == 1 && selectedLinks.isEmpty()) {
			EditableNode editableNode = selectedNodes.get(0);
			return new NodeQueryObject("Node " + editableNode.getId(), networkLayer, editableNode, editableNode.getX(),
					editableNode.getY(), queryHandler);
		} else if (selectedNodes.isEmpty() && selectedLinks.size() == 1) {
			EditableLink editableLink = selectedLinks.get(0);
			return new LinkQueryObject("Link " + editableLink.getId(), networkLayer, editableLink, queryHandler);
		}
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

}

/*
 * Draws the add-link tool's highlight and preview, and exposes the picked node or link as a query
 * object. Each constructor sets one of selectedNode and selectedLink and nulls the other, and
 * getName and getQueryObject branch on which one is set. display outlines the picked item in
 * orange. If the handler's settings panel has preview enabled, display then reads that panel's
 * from and to node ids on every frame, rings those nodes in blue and red, and draws a temporary
 * green link between them.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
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

import processing.core.PApplet;

public class AddLinkQueryResult implements QueryResult {

	EditableNode selectedNode;
	EditableLink selectedLink;
	AddLinkQueryHandler addLinkQueryHandler;
	final NetworkLayerImpl networkLayer;

	/**
	 * No code here changes it; while it is true, links are drawn with their direction marker.
	 */
	boolean showDirection = true;

	public AddLinkQueryResult(EditableNode selectedNode,
			AddLinkQueryHandler addLinkQueryHandler, NetworkLayerImpl networkLayer) {
		this.selectedNode = selectedNode;
		this.selectedLink = null;
		this.addLinkQueryHandler = addLinkQueryHandler;
		this.networkLayer = networkLayer;
	}

	public AddLinkQueryResult(EditableLink selectedLink,
			AddLinkQueryHandler addLinkQueryHandler, NetworkLayerImpl networkLayer) {
		this.selectedNode = null;
		this.selectedLink = selectedLink;
		this.addLinkQueryHandler = addLinkQueryHandler;
		this.networkLayer = networkLayer;
	}

	/**
	 * Empty: nothing is held that needs releasing when the result is removed.
	 */
	@Override
	public void remove() {
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		PApplet g = drawer.getPGraphics();
		// Stroke width and ring size are divided by the zoom level so they keep a constant
		// on-screen size: 3 and 7 units at zoom 1, 1.5 and 3.5 at zoom 2.
		g.strokeWeight(3f / drawer.getPainter().getZoomLevel());
		g.noFill();
		g.stroke(255, 128, 0);
		float width = 7f / drawer.getPainter().getZoomLevel();
		if (selectedNode != null) {
			g.ellipse((float)selectedNode.getX(), (float)selectedNode.getY(), width, width);
		}
		// Links are drawn with the layer's offset, adjusted for whether the model uses WGS84
		// coordinates, matching how the network layer offsets its links.
		float offset = NetworkUtils.getAdjustedOffset(this.networkLayer.getOffset(), this.networkLayer.getModel().isWgs84());
		if (selectedLink != null) {
			if (showDirection) {
				selectedLink.displayWithDirection(drawer, this.networkLayer.getCircleSize(), offset);
			} else {
				selectedLink.display(drawer, this.networkLayer.getCircleSize(), offset);
			}
		}

		// show potential new Link connection
		AddLinkQuerySettingsPanel settingsPanel = addLinkQueryHandler.getSettingsPanel();
		// getSettingsPanel creates the panel on demand, so it is not null here; whether the
		// preview is shown follows the panel's checkbox.
		if (settingsPanel != null && settingsPanel.showPreview()) {
			Id fromNodeId = settingsPanel.getFromNodeId();
			EditableNode fromNode = null;
			if (fromNodeId != null) {
				fromNode = networkLayer.getNetworkEditor().getNode(fromNodeId);
				if (fromNode != null) {
					// draw a blue ellipse around the from node
					g.stroke(0, 0, 255, 192);
					g.ellipse((float)fromNode.getX(), (float)fromNode.getY(), width, width);
				}
			}
			Id toNodeId = settingsPanel.getToNodeId();
			EditableNode toNode = null;
			if (toNodeId != null) {
				toNode = networkLayer.getNetworkEditor().getNode(toNodeId);
				if (toNode != null) {
					// draw a red ellipse around the to node
					g.stroke(255, 0, 0, 192);
					g.ellipse((float)toNode.getX(), (float)toNode.getY(), width, width);
				}
			}

			if (fromNode != null && toNode != null) {
				// draw new link
				g.stroke(0, 255, 0, 192);
				// A throwaway link built on each frame only for drawing; it is not passed to the
				// editor's addLink. It has a fixed placeholder id, empty modes, zero capacity,
				// freespeed and length, and one lane.
				EditableLink link = new EditableLink(IdCache.get(Id.create("new Link")), fromNode, toNode, "", 0, 0, 1, 0);
				if (showDirection) {
					link.displayWithDirection(drawer, this.networkLayer.getCircleSize(), offset);
				} else {
					link.display(drawer, this.networkLayer.getCircleSize(), offset);
				}
			}
		}
	}

	public QueryResultSettingsPanel createSettingsPanel() {
		// no specific settings panel for this QueryResult
		return null;
	}

	@Override
	public String getName() {
		if (selectedNode != null) {
			return "Node " + selectedNode.getId();
		} else if (selectedLink != null) {
			return "Link " + selectedLink.getId();
		} else {
			return null;
		}
	}

	/**
	 * Wraps the picked node, with its coordinates, or the picked link in a select-package query
	 * object, passing the add-link handler rather than a select handler.
	 */
	@Override
	public QueryObject getQueryObject() {
		if (selectedNode != null) {
			double x = selectedNode.getX();
			double y = selectedNode.getY();
			return new NodeQueryObject("Node " + selectedNode.getId(),
					this.networkLayer, selectedNode, x, y, this.addLinkQueryHandler);
		} else if (selectedLink != null) {
			return new LinkQueryObject("Link " + selectedLink.getId(),
					this.networkLayer, selectedLink, this.addLinkQueryHandler);
		} else {
			return null;
		}
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		// Returns null: this result offers only its single query object, not a list.
		return null;
	}

}

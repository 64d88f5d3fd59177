/*
 * Represents one pending node placement at a clicked model position, drawn as an orange ring. Its
 * constructor proposes an id not yet used in the network layer and writes that id and the
 * coordinates into the handler's shared settings panel. The node itself is created later, from
 * that panel's button.
 */
package com.welrania.via.queries.networkEditor.add;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.LinkedHashMap;

import processing.core.PApplet;

/**
 * QueryResult for adding a node at a clicked position
 */
public class AddNodeQueryResult implements QueryResult {
	double x, y;
	Id id;

	final ViaModel model;
	final NetworkLayerImpl networkLayer;
	final AddNodeQueryHandler addNodeQueryHandler;

	public AddNodeQueryResult(double x, double y, ViaModel model, NetworkLayerImpl networkLayer, AddNodeQueryHandler addNodeQueryHandler) {
		this.x = x;
		this.y = y;
		this.model = model;
		this.networkLayer = networkLayer;
		this.addNodeQueryHandler = addNodeQueryHandler;

		// propose the first free numeric id, starting at the current node count
		this.id = Id.create(String.valueOf(this.networkLayer.getNodes().length));
		// The search counts up from the node count: with 5 nodes and id "5" taken, i becomes 1 and
		// "6" is tried, then "7", until getNode returns null.
		int i = 0;
		if (this.networkLayer.getNode(this.id) != null) {
			do {
				i++;
				this.id = Id.create(String.valueOf(this.networkLayer.getNodes().length + i));
			} while (this.networkLayer.getNode(this.id) != null);
		}
		
		// The panel is shared, so the newest result overwrites whatever an earlier result left in
		// it.
		AddNodeQuerySettingsPanel settingsPanel = this.addNodeQueryHandler.getSettingsPanel();
		if (settingsPanel != null) {
			settingsPanel.setId(this.id);
			settingsPanel.setCoordinateX(this.x);
			settingsPanel.setCoordinateY(this.y);
		}
	}

	@Override
	public void remove() {
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		PApplet g = drawer.getPGraphics();

		// Dividing by the zoom level keeps the ring one size on screen; at zoom 2 the stroke is
		// 1.5 and the diameter 3.5 model units.
		g.strokeWeight(3f / drawer.getPainter().getZoomLevel());
		g.noFill();
		g.stroke(255, 128, 0);

		float dim = 7f / drawer.getPainter().getZoomLevel();
		g.ellipse((float) x, (float) y, dim, dim);
	}

	public QueryResultSettingsPanel createSettingsPanel() {
		return null;
	}

	@Override
	public String getName() {
		return "x=" + x + ", y=" + y;
	}

	@Override
	public QueryObject getQueryObject() {
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}
}

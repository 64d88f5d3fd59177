package com.welrania.via.queries.network.shortestpath;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import processing.core.PApplet;

/**
 * Draws the tree of fastest paths from one node: every link of the tree, the wider the more
 * paths run over it.
 */
class ShortestPathsResult implements QueryResult {

	private final Node startNode;
	private final NetworkLayer networkLayer;
	private final Map<Id, Integer> linkPathCounts;
	private final NumericFloatMapping width = new NumericFloatMapping();

	ShortestPathsResult(Node startNode, NetworkLayer networkLayer, Map<Id, Integer> linkPathCounts) {
		this.startNode = startNode;
		this.networkLayer = networkLayer;
		this.linkPathCounts = linkPathCounts;
		// A link used by one path is drawn 1 wide, the link used by the most paths 8 wide.
		int maxCount = linkPathCounts.isEmpty() ? 1 : Collections.max(linkPathCounts.values());
		this.width.addMapping(1, 1);
		// The upper point is at least 2, so the two mapping points never sit at the same count,
		// even when every link carries only one path.
		this.width.addMapping(Math.max(maxCount, 2), 8);
		this.width.setInterpolating(true);
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		// The target CRS is applied only when one is set; otherwise drawing goes ahead without it.
		if (drawer.getPainter().getTargetCrs() != null) {
			drawer.getPainter().applyTargetCrs();
		}
		PApplet painter = drawer.getPGraphics();
		painter.noFill();
		painter.stroke(0xFFFF8000);
		// Only links in the count map are drawn, each with the width its own path count maps to.
		for (Map.Entry<Id, Integer> e : this.linkPathCounts.entrySet()) {
			Link link = this.networkLayer.getLink(e.getKey());
			// The layer may have lost the link since, e.g. in the network editor.
			if (link != null) {
				this.networkLayer.drawLink(drawer, link, this.width.getValue(e.getValue()), false);
			}
		}
	}

	@Override
	public void remove() {
	}

	@Override
	public QueryObject getQueryObject() {
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return null;
	}

	@Override
	public String getName() {
		return "Shortest Paths from Node " + this.startNode.getId();
	}
}

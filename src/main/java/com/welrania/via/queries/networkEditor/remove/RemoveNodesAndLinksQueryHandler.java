package com.welrania.via.queries.networkEditor.remove;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.EditableLink;
import com.welrania.via.layers.network.EditableNode;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NodeVisitor;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryRectangle;
import com.welrania.via.queries.QueryResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * Handles mouse-clicks on the map by checking for nodes and links under
 * the mouse and returning them as mouse-click results.
 */
public class RemoveNodesAndLinksQueryHandler implements QueryHandler {

	/**
	 * The remove actions require their query object's parent to be this handler before they change
	 * the network.
	 */
	private final NetworkLayerImpl networkLayer;
	private final ViaModel model;
	/**
	 * Both default to true. The rectangle query skips the matching search when either flag is
	 * false.
	 */
	private boolean findNodes = true;
	private boolean findLinks = true;

	public RemoveNodesAndLinksQueryHandler(ViaModel model, NetworkLayerImpl networkLayer) {
		this.model = model;
		this.networkLayer = networkLayer;
	}

	public String getName() {
		return "Remove Nodes and Link from the Network";
	}

	/**
	 * Find the nodes/links that are selected by clicking on the map.
	 */
	@Override
	public QueryResult doQuery(Position position) {
		if (networkLayer == null)
			return null;

		float x = position.modelX;
		float y = position.modelY;

		List<EditableNode> nodes = new ArrayList<EditableNode>();
		List<EditableLink> links = new ArrayList<EditableLink>();

		// If the user clicked on a node then return that node
		EditableNode node = networkLayer.getNetworkEditor().getNearestNode(x, y);
		// A node in range wins. The method returns before any link is considered, so a click near
		// a node never selects a link.
		if (node != null) {
			double dx = node.getX() - x;
			double dy = node.getY() - y;
			double squaredDist = dx * dx + dy * dy;

			// The user clicked near (within 8 pixels) of the node.
			double squaredMaxDist = (8 * 8) / model.getView().getZoomLevel() / model.getView().getZoomLevel();
			if (squaredDist <= squaredMaxDist) {
				nodes.add(node);
				return new RemoveNodesAndLinksQueryResult(nodes, links, this, networkLayer);
			}
		}

		// Otherwise return the nearest link, if the user clicked near (within 8 pixels) of it
		EditableLink link = networkLayer.getNetworkEditor().getNearestLink(x, y);
		if (link != null && CoordUtils.calcDistanceToLineSegment(x, y, link.getFromX(), link.getFromY(), link.getToX(),
				link.getToY()) <= 8 / model.getView().getZoomLevel()) {
			links.add(link);
			return new RemoveNodesAndLinksQueryResult(nodes, links, this, networkLayer);
		}

		// The user did not find any entity to select
		return null;
	}

	/**
	 * Find all the nodes/links that are inside the rectangle defined by
	 * (position1,position2).
	 */
	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		if (networkLayer == null)
			return null;

		float x1 = position1.modelX;
		float y1 = position1.modelY;
		float x2 = position2.modelX;
		float y2 = position2.modelY;

		final QueryRectangle rect = QueryRectangle.getQueryRectangle(model, x1, y1, x2, y2);
		final float angle = model.getView().getAngle();

		final List<EditableNode> insideNodes = new ArrayList<EditableNode>();
		final List<EditableLink> insideLinks = new ArrayList<EditableLink>();

		if (findNodes) {
			// With angle 0, every node the region visit yields is accepted. With rotation, each
			// node is rechecked with pointInRectangle.
			networkLayer.forEachNodeInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new NodeVisitor() {

				@Override
				public void visit(Node node) {
					if (angle == 0) {
						insideNodes.add((EditableNode) node);

					} else if (rect.pointInRectangle(node.getX(), node.getY())) {
						insideNodes.add((EditableNode) node);
					}
				}
			});
		}

		if (findLinks) {
			// Every link in the editor is scanned one by one.
			for (EditableLink link : networkLayer.getNetworkEditor().getLinks()) {
				// If the view is not rotated (angle = 0), then we can check if the link
				// is inside quickly.
				float x = link.getFromX();
				float y = link.getFromY();

				if (angle == 0) {
					// Bounds are inclusive. A link counts once either endpoint lies in the box,
					// even if the rest of the segment is outside.
					boolean inside = !(x > rect.maxX) && !(x < rect.minX) && !(y > rect.maxY) && !(y < rect.minY);
					if (inside)
						insideLinks.add(link);
					else {
						x = link.getToX();
						y = link.getToY();
						inside = !(x > rect.maxX) && !(x < rect.minX) && !(y > rect.maxY) && !(y < rect.minY);
						if (inside)
							insideLinks.add(link);
					}

				} else if (rect.pointInRectangle(x, y) || rect.pointInRectangle(link.getToX(), link.getToY())) {
					insideLinks.add(link);
				}
			}
		}

		// Unlike the single-click query, this always returns a result, possibly with both lists
		// empty.
		return new RemoveNodesAndLinksQueryResult(insideNodes, insideLinks, this, networkLayer);
	}

	/**
	 * The settings panel, created lazily.
	 */
	private RemoveNodesAndLinksQuerySettingsPanel settingsPanel = null;

	@Override
	public RemoveNodesAndLinksQuerySettingsPanel getSettingsPanel() {
		// Created on first request and then reused for the life of the handler.
		if (settingsPanel == null) {
			settingsPanel = new RemoveNodesAndLinksQuerySettingsPanel(this, networkLayer, model);
		}

		return settingsPanel;
	}

	/**
	 * Return a tooltip describing the node or link under the query position.
	 */
	public JComponent quickQuery(Position position) {
		if (networkLayer == null)
			return null;

		float x = position.modelX;
		float y = position.modelY;

		EditableNode node = networkLayer.getNetworkEditor().getNearestNode(x, y);
		if (node != null) {
			double dx = node.getX() - x;
			double dy = node.getY() - y;
			double squaredDist = dx * dx + dy * dy;

			// The user clicked near (within 8 pixels) of the node.
			double squaredMaxDist = (8 * 8) / model.getView().getZoomLevel() / model.getView().getZoomLevel();
			if (squaredDist <= squaredMaxDist) {
				JToolTip tip = new JToolTip();
				tip.setTipText("Node " + node.getId());
				return tip;
			}
		}

		// If the user clicked on a link then return that link
		EditableLink link = networkLayer.getNetworkEditor().getNearestLink(x, y);
		if (link != null) {
			double dist = CoordUtils.calcDistanceToLineSegment(x, y, link.getFromX(), link.getFromY(), link.getToX(),
					link.getToY());

			// Not squared, because this is compared with a plain point-to-segment distance. At
			// zoom 2 the limit is 4 model units.
			double maxDist = 8 / model.getView().getZoomLevel();
			if (dist <= maxDist) {
				JToolTip tip = new JToolTip();
				tip.setTipText("Link " + link.getId());
				return tip;
			}
		}

		return null;
	}

	// ====================================================================================

	QueryResult createQueryResult(List<EditableNode> selectedNodes, List<EditableLink> selectedLinks) {
		return new RemoveNodesAndLinksQueryResult(selectedNodes, selectedLinks, this, networkLayer);
	}

	/**
	 * Given a string of nodes, return the corresponding list of nodes.
	 * 
	 * Nodes in the string must be either separated by commas, or any whitespace
	 * character, e.g. tabs or newlines.
	 * 
	 * If supportsWildcards is true then the query will support wildcard characters
	 * in the query string.
	 */
	List<EditableNode> findMatchingNodes(String query, boolean supportsWildcards) {
		// The set drops duplicates when parts overlap, as in "1 1*". The returned order is the
		// set's iteration order, not the order of the query.
		Set<EditableNode> nodes = new HashSet<EditableNode>();
		// Splits on runs of commas and whitespace: "a, b\tc" gives a, b, c. A leading separator
		// yields an empty first part, which is looked up like any other id.
		String[] parts = query.split("(,|\\s)+");

		if (supportsWildcards) {
			// Get all nodes that match, including those received as a wildcard.
			for (String p : parts) {
				if (p.contains("*") || p.contains("?")) {
					// Dots are escaped, * becomes .* and ? becomes one character, so "12*" matches
					// 12, 120 and 12a. Other regex characters keep their meaning, so a part such
					// as "a(" throws PatternSyntaxException.
					String regex = p.replace(".", "\\.").replace("*", ".*").replace("?", ".");
					Pattern pattern = Pattern.compile(regex);
					// One matcher is reused for all nodes via reset, and the whole id must match.
					Matcher m = pattern.matcher("");

					for (EditableNode n : networkLayer.getNetworkEditor().getNodes()) {
						if (m.reset(n.getId().toString()).matches()) {
							nodes.add(n);
						}
					}

				} else {
					EditableNode n = networkLayer.getNetworkEditor().getNode(Id.create(p));
					if (n != null) {
						nodes.add(n);
					}
				}
			}

		} else {
			// Get only nodes that purely match...
			for (String p : parts) {
				EditableNode n = networkLayer.getNetworkEditor().getNode(Id.create(p));
				if (n != null) {
					nodes.add(n);
				}
			}
		}

		return new ArrayList<EditableNode>(nodes);
	}

	/**
	 * Given a string of links to search, return the corresponding list of links.
	 * 
	 * Links in the string must be either separated by commas, or any whitespace
	 * character, e.g. tabs or newlines.
	 * 
	 * If supportsWildcards is true then the query will support wildcard characters
	 * in the query string.
	 */
	List<EditableLink> findMatchingLinks(String query, boolean supportsWildcards) {
		// Uses the same parsing, wildcard and duplicate rules as findMatchingNodes.
		Set<EditableLink> links = new HashSet<EditableLink>();
		String[] parts = query.split("(,|\\s)+");

		if (supportsWildcards) {
			// Get all links that match, including those received as a wildcard.
			for (String p : parts) {
				if (p.contains("*") || p.contains("?")) {
					String regex = p.replace(".", "\\.").replace("*", ".*").replace("?", ".");
					Pattern pattern = Pattern.compile(regex);
					Matcher m = pattern.matcher("");

					for (EditableLink l : networkLayer.getNetworkEditor().getLinks()) {
						if (m.reset(l.getId().toString()).matches()) {
							links.add(l);
						}
					}
				} else {
					EditableLink l = networkLayer.getNetworkEditor().getLink(Id.create(p));
					if (l != null) {
						links.add(l);
					}
				}
			}
		} else {
			// Get only links that purely match...
			for (String p : parts) {
				EditableLink l = networkLayer.getNetworkEditor().getLink(Id.create(p));
				if (l != null) {
					links.add(l);
				}
			}
		}

		return new ArrayList<EditableLink>(links);
	}

}

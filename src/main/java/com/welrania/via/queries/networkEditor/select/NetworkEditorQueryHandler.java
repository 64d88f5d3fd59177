/*
 * Finds network nodes or links for an editor, either by typed ids or by map positions, and turns
 * the hits into query results. A text query is split into tokens. Each token is either looked up
 * directly or, with wildcards on, matched against every id, and a single hit also zooms the view
 * onto it. Point queries pick the nearest node within 8 screen pixels and otherwise fall back to
 * the nearest link, while a dragged rectangle collects nodes or links inside it. The findNodes and
 * supportWildcards flags choose which branch each query takes; the settings panel sets them before
 * each text query.
 */
package com.welrania.via.queries.networkEditor.select;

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
import com.welrania.via.queries.networkEditor.move.MoveNodeHereMouseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkEditorQueryHandler implements QueryHandler {
	private static final Logger log = LogManager.getLogger(NetworkEditorQueryHandler.class);
	private NetworkEditorQuerySettingsPanel settingsPanel = null;
	private final NetworkLayerImpl networkLayer;
	private final ViaModel model;
	/**
	 * When false, every query searches links; the settings panel sets it from its toggle buttons.
	 */
	private boolean findNodes = false;
	private boolean supportWildcards = true;
	/**
	 * Null until setMouseHandler is called; single-node results read the current pointer position
	 * from it when it is set.
	 */
	private MoveNodeHereMouseHandler mouseHandler;

	public NetworkEditorQueryHandler(ViaModel model, final NetworkLayerImpl layer) {
		this.model = model;
		networkLayer = layer;
		mouseHandler = null;
	}

	/**
	 * Returns the name of this query handler.
	 *
	 * @return The name of the query handler.
	 */
	public String getName() {
		return "Find and Edit Network Element";
	}

	public void setMouseHandler(final MoveNodeHereMouseHandler mouseHandler) {
		this.mouseHandler = mouseHandler;
	}

	MoveNodeHereMouseHandler getMoveMouseHandler() {
		return this.mouseHandler;
	}

	public void setFindNodes(final boolean findNodes) {
		this.findNodes = findNodes;
	}

	public void setSupportWildcards(final boolean supportWildcards) {
		this.supportWildcards = supportWildcards;
	}

	/**
	 * Returns null when there is no network layer, and the settings panel checks for that before
	 * adding a result. Exactly one match zooms the view and yields a single-element result. Zero
	 * or several matches yield a list result and leave the view where it is.
	 */
	public QueryResult doQuery(final String query) {
		if (networkLayer == null) {
			log.info("no network layer found!");
			return null;
		}
		if (this.findNodes) {
			List<EditableNode> nodes = findMatchingNodes(query);
			if (nodes.size() == 1) {
				return doNodeQuery(nodes.get(0));
			}
			return new NodeQueryResult(nodes, this.networkLayer);
		}
		List<EditableLink> links = findMatchingLinks(query);
		if (links.size() == 1) {
			return doLinkQuery(links.get(0));
		}
		return new LinkQueryResult(links, this, this.networkLayer, this.model);
	}

	private List<EditableNode> findMatchingNodes(final String query) {
		// A set, so a node matched by several tokens appears only once; the list built from it has
		// no defined order.
		Set<EditableNode> nodes = new HashSet<>();
		// Tokens are separated by any run of commas and whitespace, so "n1, n2  n3" gives n1, n2
		// and n3.
		String[] parts = query.split("(,|\\s)+");
		if (this.supportWildcards) {
			for (String p : parts) {
				// Only tokens holding * or ? are treated as patterns. Other tokens are exact id
				// lookups, and ids that are not found are skipped.
				if (p.contains("*") || p.contains("?")) {
					// The dot is escaped before ? is turned into a dot, so the dots inserted for ?
					// stay wildcards. For example, "12.*" becomes "12\..*", which matches "12.5"
					// but not "125".
					String regex = p.replace(".", "\\.");
					regex = regex.replace("*", ".*");
					regex = regex.replace("?", ".");
					Pattern pattern = Pattern.compile(regex);
					// One matcher is reset for each id rather than created per node; matches()
					// requires the whole id to fit the pattern.
					Matcher m = pattern.matcher("");
					for (EditableNode n : this.networkLayer.getNetworkEditor().getNodes()) {
						if (m.reset(n.getId().toString()).matches()) {
							nodes.add(n);
						}
					}
				} else {
					EditableNode n = this.networkLayer.getNetworkEditor().getNode(Id.create(p));
					if (n != null) {
						nodes.add(n);
					}
				}
			}
		} else {
			for (String p : parts) {
				EditableNode n = this.networkLayer.getNetworkEditor().getNode(Id.create(p));
				if (n != null) {
					nodes.add(n);
				}
			}
		}
		return new ArrayList<>(nodes);
	}

	/**
	 * Applies the same token and wildcard rules as findMatchingNodes, but to link ids.
	 */
	private List<EditableLink> findMatchingLinks(final String query) {
		Set<EditableLink> links = new HashSet<>();
		// split query string at spaces or commas:
		String[] parts = query.split("(,|\\s)+");
		if (this.supportWildcards) {
			for (String p : parts) {
				if (p.contains("*") || p.contains("?")) {
					String regex = p.replace(".", "\\.");
					regex = regex.replace("*", ".*");
					regex = regex.replace("?", ".");
					Pattern pattern = Pattern.compile(regex);
					Matcher m = pattern.matcher("");
					for (EditableLink l : this.networkLayer.getNetworkEditor().getLinks()) {
						if (m.reset(l.getId().toString()).matches()) {
							links.add(l);
						}
					}
				} else {
					EditableLink l = this.networkLayer.getNetworkEditor().getLink(Id.create(p));
					if (l != null) {
						links.add(l);
					}
				}
			}
		} else {
			for (String p : parts) {
				EditableLink l = this.networkLayer.getNetworkEditor().getLink(Id.create(p));
				if (l != null) {
					links.add(l);
				}
			}
		}

		return new ArrayList<>(links);
	}

	/**
	 * Zooms to a square of half-width d around the node, where d is the layer extent width divided
	 * by 500, and keeps the current rotation. An extent 10000 wide gives d = 20, so the box runs
	 * from x-20 to x+20.
	 */
	private QueryResult doNodeQuery(final EditableNode node) {
		double x = node.getX();
		double y = node.getY();
		float d = (this.networkLayer.getExtent().maxX - this.networkLayer.getExtent().minX) / 500.0f;
		float angle = this.model.getView().getAngle();
		this.model.getView().zoomTo(x - d, y - d, x + d, y + d, angle);
		return new NodeQueryResult(node, this.networkLayer, this);
	}

	/**
	 * Pads the link's bounding box by its own width and height on each side, so the view spans
	 * three times the link. A link from (0,0) to (100,40) zooms to (-100,-40)-(200,80).
	 */
	private QueryResult doLinkQuery(final EditableLink link) {
		float fx = link.getFromX();
		float fy = link.getFromY();
		float dx = link.getToX() - link.getFromX();
		float dy = link.getToY() - link.getFromY();
		float minX = Math.min(fx, fx + dx);
		float maxX = Math.max(fx, fx + dx);
		float minY = Math.min(fy, fy + dy);
		float maxY = Math.max(fy, fy + dy);
		float ddx = maxX - minX;
		float ddy = maxY - minY;
		float angle = this.model.getView().getAngle();
		// Both spans are non-negative, so being below the smallest positive float means both are
		// zero. Only then does the padding fall back to the extent-based size; a purely horizontal
		// or vertical link keeps zero padding across its flat direction.
		if ((ddx < Float.MIN_VALUE) && (ddy < Float.MIN_VALUE)) {
			// zero-length link:
			ddx = (this.networkLayer.getExtent().maxX - this.networkLayer.getExtent().minX) / 500.0f;
			ddy = ddx;
		}
		this.model.getView().zoomTo(minX - ddx, minY - ddy, maxX + ddx, maxY + ddy, angle);
		return new LinkQueryResult(link, this, this.networkLayer, this.model);
	}

	/**
	 * A click hits a node only within 8 screen pixels. Otherwise the nearest link is returned
	 * however far away it is, and null only when the editor returns no link.
	 */
	public QueryResult doQuery(final Position position) {
		if (this.networkLayer == null) {
			return null;
		}
		float x = position.modelX;
		float y = position.modelY;
		EditableNode node = this.networkLayer.getNetworkEditor().getNearestNode(x, y);
		if (node != null) {
			double dx = node.getX() - x;
			double dy = node.getY() - y;
			double squaredDist = dx * dx + dy * dy;
			// TODO hard-coded 8 pixels here
			double squaredMaxDist = 64.0f / this.model.getView().getZoomLevel() / this.model.getView().getZoomLevel();
			if (squaredDist <= squaredMaxDist) {
				return new NodeQueryResult(node, this.networkLayer, this);
			}
		}

		EditableLink link = this.networkLayer.getNetworkEditor().getNearestLink(x, y);
		if (link != null) {
			return new LinkQueryResult(link, this, this.networkLayer, this.model);
		}
		return null;
	}

	/**
	 * Builds a hover tooltip. It uses the same node rule as doQuery(Position), but reports a link
	 * only when the cursor is within 8 screen pixels of its segment; otherwise it returns null.
	 */
	public JComponent quickQuery(final Position position) {
		if (this.networkLayer == null) {
			return null;
		}
		float x = position.modelX;
		float y = position.modelY;
		EditableNode node = this.networkLayer.getNetworkEditor().getNearestNode(x, y);
		if (node != null) {
			double dx = node.getX() - x;
			double dy = node.getY() - y;
			double squaredDist = dx * dx + dy * dy;
			double squaredMaxDist = 64.0f / this.model.getView().getZoomLevel() / this.model.getView().getZoomLevel();
			if (squaredDist <= squaredMaxDist) {
				JToolTip tip = new JToolTip();
				tip.setTipText("Node " + node.getId());
				return tip;
			}
		}
		EditableLink link = this.networkLayer.getNetworkEditor().getNearestLink(x, y);
		if (link != null) {
			double dist = CoordUtils.calcDistanceToLineSegment(x, y, link.getFromX(), link.getFromY(), link.getToX(),
					link.getToY());
			double maxDist = 8.0f / this.model.getView().getZoomLevel();
			if (dist <= maxDist) {
				JToolTip tip = new JToolTip();
				tip.setTipText("Link " + link.getId());
				return tip;
			}
		}
		return null;
	}

	/**
	 * Selects inside the rectangle spanned by the two positions, as built for the current view by
	 * QueryRectangle.
	 */
	public QueryResult doQuery(final Position position1, final Position position2) {
		if (this.networkLayer == null) {
			return null;
		}
		float x1 = position1.modelX;
		float y1 = position1.modelY;
		float x2 = position2.modelX;
		float y2 = position2.modelY;
		QueryRectangle rect = QueryRectangle.getQueryRectangle(this.model, x1, y1, x2, y2);
		float angle = this.model.getView().getAngle();

		if (this.findNodes) {
			// select nodes
			final List<EditableNode> insideNodes = new ArrayList<>();
			this.networkLayer.forEachNodeInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new NodeVisitor() {
				public void visit(final Node node) {
					// Without rotation, being visited by the region walk is enough; with rotation,
					// each visited node is also tested with pointInRectangle.
					if (angle == 0.0) {
						insideNodes.add((EditableNode) node);
					} else { // if taken angle into consideration
						if (rect.pointInRectangle(node.getX(), node.getY())) {
							insideNodes.add((EditableNode) node);
						}
					}
				}
			});
			return new NodeQueryResult(insideNodes, this.networkLayer);
		} else {
			// select links
			List<EditableLink> insideLinks = new ArrayList<>();
			// Scans every link and takes one when either end point lies inside, so only the end
			// points are tested.
			for (EditableLink l : this.networkLayer.getNetworkEditor().getLinks()) {
				float x = l.getFromX();
				float y = l.getFromY();

				if (angle == 0.0) {
					boolean inside = !(x > rect.maxX || x < rect.minX || y > rect.maxY || y < rect.minY);
					if (inside) {
						insideLinks.add(l);
					} else {
						// check if the end of the link is within the rectangle
						x = l.getToX();
						y = l.getToY();
						inside = !(x > rect.maxX || x < rect.minX || y > rect.maxY || y < rect.minY);
						if (inside) {
							insideLinks.add(l);
						}
					}
				} else { // if taken angle into consideration
					// Either end point in the rotated rectangle, as without rotation.
					if (rect.pointInRectangle(x, y) || rect.pointInRectangle(l.getToX(), l.getToY())) {
						insideLinks.add(l);
					}
				}
			}
			return new LinkQueryResult(insideLinks, this, this.networkLayer, this.model);
		}
	}

	/**
	 * This method creates and returns a JPanel to set some parameters for the QueryHandler.
	 *
	 * @return The parameter panel.
	 */
	public JPanel getSettingsPanel() {
		// Created on first request and reused afterwards, so the panel's state persists between
		// calls.
		if (this.settingsPanel == null) {
			this.settingsPanel = new NetworkEditorQuerySettingsPanel(this, this.model);
		}
		return this.settingsPanel;
	}
}

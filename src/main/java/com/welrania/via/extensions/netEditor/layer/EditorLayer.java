/*
 * Keeps an editable copy of a network dataset as ENode and ELink objects, indexed both by id in
 * hash maps and by position in quadtrees, and draws them through Processing. Add and remove
 * methods keep the maps and quadtrees in step and request a redraw. The package-private hover and
 * drag fields are read by display to draw highlights and a preview of a new route. Edits go
 * through the ActionsManager. Its applied actions can be written out as a log or as network edits,
 * and a saved log can be replayed through the same manager.
 */
package com.welrania.via.extensions.netEditor.layer;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;
import com.welrania.via.extensions.netEditor.actions.ActionsManager;
import com.welrania.via.extensions.netEditor.actions.EditAction;
import com.welrania.via.extensions.netEditor.actions.MergeNodes;
import com.welrania.via.extensions.netEditor.actions.RedirectLink;
import com.welrania.via.extensions.netEditor.actions.ReplaceLink;
import com.welrania.via.extensions.netEditor.netEdits.NetworkEdit;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.utils.ExtentCalculator;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import processing.core.PApplet;

public class EditorLayer extends AbstractLayer {

	private final NetworkDataset network;
	final SettingsPanel settingsPanel;
	/**
	 * Both trees are created in loadNetworkData. nodeQT holds every node; railnodeQT holds only
	 * nodes whose id starts with "rail".
	 */
	private VisualQuadTree<ENode> nodeQT = null;
	private VisualQuadTree<ENode> railnodeQT = null;
	private final Map<Id, ENode> nodes = new HashMap<Id, ENode>();
	/**
	 * Bounding box of all node coordinates, computed once in loadNetworkData.
	 */
	private Extent extent=null;
	private static final int nodeColor = 0xff888888;
	private static final float nodeSize=4f;
	/**
	 * Raw slider value; setOffset scales it for links, and getCircleSize halves it.
	 */
	private int offset=4;
	/**
	 * Indexes links by the bounding rectangle from ELinkAQTAdaptor, so nearest-link and
	 * visible-region queries cover the whole segment.
	 */
	private VisualAreaQuadTree<ELink> linkQT = null;
	private final Map<Id, ELink> links = new HashMap<Id, ELink>();
	int linkSize=50;

	/**
	 * When non-null, display draws these in highlightColor.
	 */
	ENode closestNode=null;
	ELink closestLink=null;
	ENode startDragNode=null;
	ENode targetDragNode=null;
	ELink startDragLink=null;
	int highlightColor=0xffff8000;
	int newRouteColor=0xff2222ff;
	/**
	 * Drawn in newRouteColor by display, but only while targetDragNode is set.
	 */
	List<ENode> nodesConnectedToStartDragNode=new ArrayList<ENode>();
	List<ELink> replacementLinks=new ArrayList<ELink>();
	ActionsManager actions=new ActionsManager();
	
	/**
	 * When set, nearest-node lookup uses railnodeQT, non-rail nodes and links with no rail end are
	 * hidden, and autoReplaceLinks uses the rail-only route search.
	 */
	boolean railOnlyNodes=false;
	boolean inclReverseLinks=false;

	/**
	 * For each rail node, finds nodes within 1.5 units and applies one MergeNodes action per
	 * nearby node whose id starts with "tr". The count shown is the number of pairs merged.
	 */
	void autoMergeNodes() {
		int cnt = 0;
		// Loops over a snapshot so that the nodes map can change while actions are applied without
		// breaking the iteration.
		List<ENode> tmpNodes=new ArrayList<ENode>(nodes.values());
		for (ENode node : tmpNodes) {
			if (node.id.toString().startsWith("rail")) {
				// Searches nodeQT, not railnodeQT, because the candidates are "tr" nodes; a rail
				// node found here fails the prefix test.
				Collection<ENode> closebyNodes=nodeQT.getNearest(node.x, node.y, 1.5d);
				for (ENode n2 : closebyNodes) {
					if (n2.id.toString().startsWith("tr")) {
						cnt++;
						actions.applyAction(new MergeNodes(n2, node, this));
					}
				}
			}
		}
		model.requestRedraw();
		JOptionPane.showMessageDialog(null, "Merged " + cnt + " pairs of nodes.");
	}
	

	/**
	 * For each non-loop link whose modes string is exactly "pt", tries each other out-link of its
	 * from-node as a target. The first non-empty replacement route found to that out-link's end
	 * node replaces the link, so each link is replaced at most once.
	 */
	void autoReplaceLinks() {
		int cnt=0;
		List<ELink> tmpLinks=new ArrayList<ELink>(links.values());
		for (ELink link : tmpLinks) {
			// Links removed by an earlier replacement in this same pass are still in the snapshot;
			// the containsKey check skips them.
			if (link.getFromNode().id.toString().equals(link.getToNode().id.toString()) ||
					!links.containsKey(link.id) || !link.getModes().equals("pt")) {
				continue;
			}
			for (ELink outLink : link.getFromNode().outLinks) {
				if (outLink.getFromNode().id.toString().equals(outLink.getToNode().id.toString())) {
					continue;
				}
				if (outLink == link) {
					continue;
				}
				// This local list shadows the drag-preview field of the same name.
				List<ELink> replacementLinks=railOnlyNodes ? 
						ENetworkUtils.findRailReplacementLinks(this, link, outLink.getToNode()) : 
							ENetworkUtils.findReplacementLinks(this, link, outLink.getToNode());
				if (!replacementLinks.isEmpty()) {
					actions.applyAction(new ReplaceLink(link, replacementLinks, this));
					cnt++;
					break;
				}
			}
		}
		System.out.print("autoReplaceLinks: complexReplace cnt="+cnt);
		model.requestRedraw();
		JOptionPane.showMessageDialog(null, "Replaced " + cnt + " direct links with detailed routes.");
	}

	public EditorLayer(ViaModel model, NetworkDataset network) {
		super(model, "Network Editor", "Editor");
		this.network = network;
		this.settingsPanel = new SettingsPanel(model, this);
		// Runs last, because it needs network to be assigned.
		loadNetworkData();
	}

	/**
	 * Draws nodes, then links, inside the visible rectangle, then highlights, then the drag
	 * preview. Sizes are divided by the zoom level so they stay the same on screen; for example,
	 * nodeSize 4 at zoom 2 gives a half-diagonal of 2 map units.
	 */
	public void display(ViaDrawer drawer, float time) {
		PApplet g = drawer.getPGraphics();
		Rectangle2D r = drawer.getPainter().getVisibleRect();
		float zoomLevel=drawer.getPainter().getZoomLevel();
		
		/* display nodes (diamonds) */
		g.fill(nodeColor);
		g.noStroke();
		nodeQT.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), new NodeDisplayVisitor(drawer, this));

		/* display links (thick lines) */
		g.noFill();
		float strokeWidth = NetworkUtils.convertSliderToStrokeWidth(linkSize)/zoomLevel;
		// The slider value plus 10 gives a thicker stroke, used for every highlighted and preview
		// line drawn after this point.
		float strokeWidth2 = NetworkUtils.convertSliderToStrokeWidth(linkSize+10)/zoomLevel;
		g.strokeWeight(strokeWidth);
		g.stroke(nodeColor);
		linkQT.forEachInRegion(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY(), new LinkDisplayVisitor(drawer, this));
	
		g.strokeWeight(strokeWidth2);

		/* display selection color */
		if (closestNode != null) {
			g.fill(highlightColor);
			g.noStroke();
			paintNode(drawer, closestNode, 1.5f*(nodeSize/zoomLevel));
		}
		if (startDragNode != null) {
			g.fill(highlightColor);
			g.noStroke();
			paintNode(drawer, startDragNode, 1.5f*(nodeSize/zoomLevel));
		}
		if (closestLink != null) {
			g.stroke(highlightColor);
			g.noFill();
			paintLink(drawer, closestLink, getCircleSize(), true);
		}
		if (startDragLink != null) {
			g.stroke(highlightColor);
			g.noFill();
			paintLink(drawer, startDragLink, getCircleSize(), true);
		}

		/* display new route options */
		if (targetDragNode != null) {
			g.fill(newRouteColor);
			g.noStroke();
			paintNode(drawer, targetDragNode, 2f*(nodeSize/drawer.getPainter().getZoomLevel()));
			for (ENode node : nodesConnectedToStartDragNode) {
				g.stroke(newRouteColor);
				g.noFill();
				g.line((float) node.x, (float) node.y, (float) targetDragNode.x, (float) targetDragNode.y);
			}
			if (!replacementLinks.isEmpty()) {
				g.stroke(newRouteColor);
				g.noFill();
				for (ELink link : replacementLinks) {
					paintLink(drawer, link, getCircleSize(), true);
				}
			} else {
				if (startDragLink != null) {
					g.stroke(newRouteColor);
					g.noFill();
					g.line(startDragLink.fromX, startDragLink.fromY, (float) targetDragNode.x,
							(float) targetDragNode.y);
					g.line((float) targetDragNode.x, (float) targetDragNode.y, startDragLink.fromX
							+ startDragLink.getDeltaX(), startDragLink.fromY + startDragLink.getDeltaY());
				}
			}
		}
	}

	public Action[] getLayerActions() {
		return new Action[] { 
				new ExportAction(this),
				new ImportAction(this), 
				new CreateNetworkEditsAction(this) };
	}

	/**
	 * Writes each applied action's log messages one per line. After the first message of an
	 * action, each message is prefixed with "# ".
	 */
	private void exportEditLog(String filename) {
		try {
			BufferedWriter writer = IOUtils.getBufferedWriter(filename);
			for (EditAction action : actions.getAppliedActions()) {
				boolean isFirst=true;
				for (String log : action.getLogMessages()) {
					if (!isFirst) {
						writer.write("# ");
					}
					writer.write(log);
					writer.write("\n");
					isFirst=false;
				}
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers each line to the MergeNodes, RedirectLink and ReplaceLink parsers in that order. The
	 * first action returned is applied, and lines that no parser accepts are skipped.
	 */
	private void loadEditLog(String filename) {
		try {
			BufferedReader reader=IOUtils.getBufferedReader(filename);
			String line=null;
			while ((line = reader.readLine()) != null) {
				EditAction action=MergeNodes.createFromLog(line, this);
				if (action == null) {
					action=RedirectLink.createFromLog(line, this);
				}
				if (action == null) {
					action=ReplaceLink.createFromLog(line, this);
				}
				if (action != null) {
					actions.applyAction(action);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		model.requestRedraw();
	}

	/**
	 * Writes one description line per NetworkEdit, for each applied action in order.
	 */
	private void exportNetworkEdits(String filename) {
		try {
			BufferedWriter writer = IOUtils.getBufferedWriter(filename);
			for (EditAction action : actions.getAppliedActions()) {
				for (NetworkEdit edit : action.getAsNetworkEdits()) {
					writer.write(edit.getDescription());
					writer.write("\n");
				}
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	public Extent getExtent() {
		return extent;
	}
	
	/**
	 * Takes two passes over the nodes: the first fixes the extent that sizes the quadtrees, and
	 * the second fills them. Links are built last because they look up their end ENodes by id.
	 */
	private void loadNetworkData() {
		ExtentCalculator ec = new ExtentCalculator();
		Network net=network.getNetwork();
		for (Node n : net.getNodes()) {
			ec.addPoint(n.getX(), n.getY());
		}
		extent = new Extent((float) ec.getMinX(), (float) ec.getMinY(), (float) ec.getMaxX(), (float) ec.getMaxY());
		nodeQT = new VisualQuadTree<ENode>(ec.getMinX(), ec.getMinY(), ec.getMaxX(), ec.getMaxY(), new ENodeQTAdaptor());
		railnodeQT = new VisualQuadTree<ENode>(ec.getMinX(), ec.getMinY(), ec.getMaxX(), ec.getMaxY(), new ENodeQTAdaptor());
		linkQT = new VisualAreaQuadTree<ELink>(ec.getMinX(), ec.getMinY(), ec.getMaxX(), ec.getMaxY(), new ELinkAQTAdaptor(), 1000);
		for (Node n : net.getNodes()) {
			ENode node = new ENode(n.getId(), n.getX(), n.getY());
			nodeQT.put(node);
			nodes.put(node.id, node);
			if (node.id.toString().startsWith("rail")) {
				railnodeQT.put(node);
			}
		}
		for (Link l : net.getLinks()) {
			ENode fromNode = nodes.get(l.getFromNode().getId());
			ENode toNode = nodes.get(l.getToNode().getId());
			ELink link = new ELink(l.getId(), fromNode, toNode, l.getModes());
			// These adjacency lists are what getIncidentNodes and autoReplaceLinks walk.
			fromNode.outLinks.add(link);
			toNode.inLinks.add(link);
			linkQT.put(link);
			links.put(link.id, link);
		}
	}

	public void removeLink(ELink link) {
		links.remove(link.id);
		linkQT.remove(link);
		model.requestRedraw();
	}

	public void removeNode(ENode node) {
		nodes.remove(node.id);
		nodeQT.remove(node);
		railnodeQT.remove(node);
		model.requestRedraw();
	}

	public void addLink(ELink link) {
		links.put(link.id, link);
		linkQT.put(link);
		model.requestRedraw();
	}

	public void addNode(ENode node) {
		nodes.put(node.id, node);
		nodeQT.put(node);
		model.requestRedraw();
		// Gives the same rail-prefix rule as loadNetworkData, so railnodeQT stays consistent for
		// added nodes.
		if (node.id.toString().startsWith("rail")) {
			railnodeQT.put(node);
		}
	}
	
	public ENode getNode(Id id) {
		return nodes.get(id);
	}

	public ELink getLink(Id id) {
		return links.get(id);
	}

	ENode getNearestNode(float x, float y) {
		if (railOnlyNodes) {
			return railnodeQT.getNearest(x, y);
		} else {
			return nodeQT.getNearest(x, y);
		}
	}

	ELink getNearestLink(float x, float y) {
		return linkQT.getNearest(x, y);
	}

	Collection<ENode> getAllNearestNodes(float x, float y) {
		return nodeQT.getAllNearest(x, y);
	}
	
	/**
	 * The scaling is quadratic and keeps the sign: 20 gives 1*2*2 = 4, -20 gives -4, and 5 gives
	 * 0.25. The new value is applied to every link.
	 */
	void setOffset(int offset) {
		/* quadratic, sign-preserving scaling of the slider value */
		float o=Math.signum(offset)*(offset/10f)*(offset/10f);
		for (ELink l : links.values()) {
			l.setOffset(o);
		}
		this.offset = offset;
	}

	List<ENode> getIncidentNodes(ENode node) {
		// Using a set removes a neighbour reached by both an in-link and an out-link. The order of
		// the returned list is not defined.
		Set<ENode> nodes = new HashSet<ENode>();
		for (ELink link : node.outLinks) {
			nodes.add(link.getToNode());
		}
		for (ELink link : node.inLinks) {
			nodes.add(link.getFromNode());
		}
		return new ArrayList<ENode>(nodes);
	}

	/* --------------------------------------------------------------------------------- */

	private static void paintNode(ViaDrawer drawer, ENode node, float size) {
		PApplet g = drawer.getPGraphics();
		float x = (float) node.x;
		float y = (float) node.y;
		g.beginShape();
		g.vertex(x, y + size);
		g.vertex(x + size, y);
		g.vertex(x, y - size);
		g.vertex(x - size, y);
		g.vertex(x, y + size);
		g.endShape();
	}

	private static void paintLink(ViaDrawer drawer, ELink link, float circleSize, boolean showDirection) {
		// A self-loop is drawn as a circle of diameter circleSize, centred half a diameter to the
		// right so that it touches the node.
		if (link.getFromNode() == link.getToNode()) {
			drawer.getPGraphics().ellipse((float) link.getFromNode().x + circleSize / 2, (float) link.getFromNode().y,
					circleSize, circleSize);
		} else {
			float dX = link.getDeltaX();
			float dY = link.getDeltaY();
			float toX = link.fromX + dX;
			float toY = link.fromY + dY;
			drawer.getPGraphics().line(link.fromX, link.fromY, toX, toY);

			if (showDirection) {
				/* draw an arrow head at the end of the link */
				float n=(float)Math.sqrt(dX*dX+dY*dY)*drawer.getPainter().getZoomLevel();
				if (n > 0) {
					float ddx = dX / n;
					float ddy = dY / n;
					drawer.getPGraphics().line(toX, toY, toX - ddx*5f + ddy*5f, 
							toY - ddy*5f - ddx*5f);
				}
			}
		}
	}

	/**
	 * With the default offset of 4, this gives 2.
	 */
	public float getCircleSize() {
		return offset * 0.5F;
	}

	/**
	 * Computes the zoom-scaled size once per frame. Rail nodes are always drawn; other nodes are
	 * skipped while railOnlyNodes is set.
	 */
	private static class NodeDisplayVisitor implements VisualQuadTree.Visitor<ENode> {

		private final ViaDrawer drawer;
		private final PApplet g;
		private final EditorLayer layer;
		private final float size;

		public NodeDisplayVisitor(ViaDrawer drawer, EditorLayer layer) {
			this.drawer = drawer;
			this.g = drawer.getPGraphics();
			this.layer = layer;
			this.size=nodeSize/drawer.getPainter().getZoomLevel();
		}

		public void visit(ENode node) {
			if (node.id.toString().startsWith("rail")) {
				g.fill(-0x10000);
			} else {
				if (layer.railOnlyNodes) {
					return;
				}
				g.fill(0xff808080);
			}
			paintNode(drawer, node, size);
		}
	}

	/**
	 * Gives links whose modes contain "train" their own stroke colour. Links are drawn without
	 * arrow heads; only highlighted links get them.
	 */
	private static class LinkDisplayVisitor implements VisualAreaQuadTree.Visitor<ELink> {

		private final ViaDrawer drawer;
		private final EditorLayer layer;
		private final float circleSize;

		public LinkDisplayVisitor(ViaDrawer drawer, EditorLayer layer) {
			this.drawer = drawer;
			this.layer = layer;
			this.circleSize = layer.getCircleSize();
		}

		public void visit(ELink link) {
			if (layer.railOnlyNodes && 
					!link.getFromNode().id.toString().startsWith("rail") && 
					!link.getToNode().id.toString().startsWith("rail")) {
				return;
			}
			if (link.modes.contains("train")) {
				drawer.getPGraphics().stroke(-0x10000);
			} else {
				drawer.getPGraphics().stroke(0xff808080);
			}
			paintLink(drawer, link, circleSize, false);
		}
	}

	private static class ENodeQTAdaptor implements VisualQuadTree.ObjectAdaptor<ENode> {
		public double getX(ENode element) {
			return element.x;
		}

		public double getY(ENode element) {
			return element.y;
		}
	}

	private static class ELinkAQTAdaptor implements VisualAreaQuadTree.ObjectAdaptor<ELink> {

		public VisualAreaQuadTree.Rect getBounds(ELink element) {
			float fx = (float) element.getFromNode().x;
			float fy = (float) element.getFromNode().y;
			float dx = element.getDeltaX();
			float dy = element.getDeltaY();
			// Using min and max keeps the rectangle valid when the deltas are negative.
			return new VisualAreaQuadTree.Rect(Math.min(fx, fx + dx), Math.min(fy, fy + dy), Math.max(fx, fx + dx), Math.max(fy, fy + dy));
		}

		/**
		 * Projects the point onto the segment and clamps the parameter u to [0,1]. For a segment
		 * from (0,0) with delta (10,0), the point (4,3) gives u=0.4, a foot at (4,0) and a
		 * distance of 3. The point (-2,0) gives u=-0.2, so the distance is measured to the start:
		 * 2.
		 */
		public double calcDistance(double x, double y, ELink element) {
			float fx=element.fromX;
			float fy=element.fromY;
			double lineDX = element.getDeltaX();
			double lineDY = element.getDeltaY();

			// A zero-length segment would make the denominator of u zero.
			if (lineDX == 0 && lineDY == 0) {
				return calcDistance(fx, fy, x, y);
			}

			/* governs intersection point */
			double u = ((x - fx) * (lineDX) + (y - fy) * (lineDY)) / (lineDX * lineDX + lineDY * lineDY);

			/* No intersection, point too far on anterior/posterior extension */
			if (u <= 0) {
				return calcDistance(fx, fy, x, y);
			} else if (u >= 1) {
				return calcDistance(fx + lineDX, fy + lineDY, x, y);
			} else {
				return calcDistance(fx + u * (lineDX), fy + u * (lineDY), x, y);
			}
		}

		private static double calcDistance(double fromX, double fromY, double toX, double toY) {
			double xDiff = toX - fromX;
			double yDiff = toY - fromY;

			return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
		}
	}

	private static class ExportAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final EditorLayer layer;

		public ExportAction(EditorLayer layer) {
			super("Export EditLog…");
			this.layer = layer;
		}

		public void actionPerformed(ActionEvent e) {
			ViaFileChooser fileChooser = new ViaFileChooser();
			File f = fileChooser.saveFile();
			// A null file means the dialog was cancelled, and nothing is written.
			if (f != null) {
				String filename = f.getAbsolutePath();
				layer.exportEditLog(filename);
			}
		}
	}

	private static class ImportAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final EditorLayer layer;

		public ImportAction(EditorLayer layer) {
			super("Load EditLog…");
			this.layer = layer;
		}

		public void actionPerformed(ActionEvent e) {
			ViaFileChooser fileChooser = new ViaFileChooser();
			File f = fileChooser.openFile();
			// A null file means the dialog was cancelled, and nothing is loaded.
			if (f != null) {
				String filename = f.getAbsolutePath();
				layer.loadEditLog(filename);
			}
		}
	}

	private static class CreateNetworkEditsAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final EditorLayer layer;

		public CreateNetworkEditsAction(EditorLayer layer) {
			super("Export as NetworkEdits…");
			this.layer = layer;
		}

		public void actionPerformed(ActionEvent e) {
			ViaFileChooser fileChooser = new ViaFileChooser();
			File f = fileChooser.saveFile();
			// A null file means the dialog was cancelled, and nothing is exported.
			if (f != null) {
				String filename = f.getAbsolutePath();
				layer.exportNetworkEdits(filename);
			}
		}
	}
}

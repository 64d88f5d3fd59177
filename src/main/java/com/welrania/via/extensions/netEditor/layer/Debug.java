/*
 * Loads a network dataset, rebuilds it as ENode and ELink objects indexed by id in maps and
 * spatially in a quadtree, then prints the link nearest a fixed point before and after removing
 * one link looked up by id. The quadtree bounds come from a first pass over all node coordinates,
 * so that pass must finish before the tree is built. Nodes are created before links because each
 * link resolves its end nodes through the id map.
 */
package com.welrania.via.extensions.netEditor.layer;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.NetworkDatasetImpl;
import com.welrania.via.data.network.Node;
import com.welrania.via.utils.ExtentCalculator;

import java.util.HashMap;
import java.util.Map;

public class Debug {
	public static void main(String[] args) {
		NetworkDataset network = new NetworkDatasetImpl("/Volumes/Data/projects/ivtHAFAS/outputJan17/network.merged.xml.gz");
		network.load();

		ExtentCalculator ec = new ExtentCalculator();
		Network net = network.getNetwork();
		for (Node n : net.getNodes()) {
			ec.addPoint(n.getX(), n.getY());
		}
		
		VisualAreaQuadTree<ELink> linkQT = new VisualAreaQuadTree<>(
				ec.getMinX(), ec.getMinY(), ec.getMaxX(), ec.getMaxY(),
				new ELinkAQTAdaptor(), 1000);
		Map<Id, ENode> nodes = new HashMap<Id, ENode>();
		for (Node n : net.getNodes()) {
			ENode node = new ENode(n.getId(), n.getX(), n.getY());
			nodes.put(node.id, node);
		}
		
		Map<Id, ELink> links = new HashMap<Id, ELink>();

		// Each link goes into its from-node's out list and its to-node's in list, which are the
		// lists the chain searches in ENetworkUtils walk.
		for (Link l : net.getLinks()) {
			ENode fromNode = nodes.get(l.getFromNode().getId());
			ENode toNode = nodes.get(l.getToNode().getId());
			ELink link = new ELink(l.getId(), fromNode, toNode, l.getModes());
			fromNode.outLinks.add(link);
			toNode.inLinks.add(link);
			linkQT.put(link);
			links.put(link.id, link);
		}
		
		ELink culprit = links.get(Id.create("tr39559"));
		System.out.println("LOOKING FOR " + culprit);
		ELink culprit2 = linkQT.getNearest(675000, 156000);
		System.out.println(culprit2.id);
		boolean deleted = linkQT.remove(culprit);
		System.out.println("DELETED? " + deleted);
		// The same nearest query is repeated after removal so the two printed ids can be compared.
		ELink culprit3 = linkQT.getNearest(675000, 156000);
		System.out.println(culprit3.id);
		
		
	}

	
	private static class ELinkAQTAdaptor implements VisualAreaQuadTree.ObjectAdaptor<ELink> {

		/**
		 * Min and max keep the box valid for links in any direction: a link from (10, 5) with dx =
		 * -10 spans x from 0 to 10.
		 */
		public VisualAreaQuadTree.Rect getBounds(ELink element) {
			float fx = (float) element.getFromNode().x;
			float fy = (float) element.getFromNode().y;
			float dx = element.getDeltaX();
			float dy = element.getDeltaY();
			return new VisualAreaQuadTree.Rect(Math.min(fx, fx + dx), Math.min(fy, fy + dy), Math.max(fx, fx + dx), Math.max(fy, fy + dy));
		}

		public double calcDistance(double x, double y, ELink element) {
			// distance from the point to the link's line segment
			float fx = element.fromX;
			float fy = element.fromY;
			double lineDX = element.getDeltaX();
			double lineDY = element.getDeltaY();
			// A zero-length link would divide by zero below, so it is measured as a point.
			if (lineDX == 0 && lineDY == 0) {
				return calcDistance(fx, fy, x, y);
			}
			// u is the projection of the point onto the link as a fraction of its length, and it
			// is clamped to the ends: for link (0,0)-(10,0), point (5,3) gives u = 0.5 and
			// distance 3, while point (-4,3) gives u = -0.4 and distance 5 to the start.
			double u = ((x - fx) * lineDX + (y - fy) * lineDY) / ((lineDX * lineDX) + (lineDY * lineDY));
			if (u <= 0) {
				return calcDistance(fx, fy, x, y);
			} else if (u >= 1) {
				return calcDistance((fx + lineDX), (fy + lineDY), x, y);
			} else {
				return calcDistance((fx + u * lineDX), (fy + u * lineDY), x, y);
			}
		}

		private static double calcDistance(final double fromX, final double fromY, final double toX, final double toY) {
			double xDiff = toX - fromX;
			double yDiff = toY - fromY;
			return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
		}

	}
}

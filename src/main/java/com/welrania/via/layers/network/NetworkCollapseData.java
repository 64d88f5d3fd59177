/*
 * Works out, from the layer's network, which nodes and links are folded together for display. The
 * constructor copies the four collapse settings and builds the maps at once, and needsUpdate
 * compares new settings against that copy. Nodes are collapsed before links, because links are
 * grouped by the base ids of their end nodes. ignoreLink and ignoreNode return true for members
 * absorbed into a base. childLinks and childNodes return a base's group, or a singleton list for
 * anything not grouped.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NetworkCollapseData {
    private final NetworkLayerImpl layer;
    private boolean combineParallelLinks = false;
    private boolean collapseNodes = false;
    private boolean combineOppositeLinks = false;
    private double collapseNodesThreshold = 0;
    /**
     * baseNodes maps each absorbed node to its base, and childNodes maps a base to its absorbed
     * nodes only. The link maps work the same way, except that each childLinks list starts with
     * the base itself.
     */
    private Map<Id, Id> baseNodes = null;
    private Map<Id, List<Id>> childNodes = null;
    private Map<Id, Id> baseLinks = null;
    private Map<Id, List<Id>> childLinks = null;

    NetworkCollapseData(NetworkLayerImpl layer) {
        this.layer = layer;
        NetworkDisplaySettingsData dsd = layer.getDisplaySettingsData();
        combineParallelLinks = dsd.combineParallelLinks;
        combineOppositeLinks = dsd.combineOppositeLinks;
        collapseNodes = dsd.collapseNodes;
        collapseNodesThreshold = dsd.collapseNodesThreshold;
        doWork();
    }

    /**
     * The float threshold is widened to double before being compared with the stored value.
     */
    boolean needsUpdate(boolean combineParallelLinks, boolean collapseNodes, float nodesThreshold, boolean combineOppositeLinks) {
        return combineParallelLinks != this.combineParallelLinks ||
                collapseNodes != this.collapseNodes ||
                nodesThreshold != collapseNodesThreshold ||
                combineOppositeLinks != this.combineOppositeLinks;
    }

    /**
     * Nothing is built unless combineParallelLinks is set, so collapseNodes alone has no effect;
     * the maps then stay null and every ignore call returns false.
     */
    private void doWork() {
        if(combineParallelLinks) {
            if (collapseNodes) {
                collapseNodes();
            }
            combineLinks();
        }
    }

    private void collapseNodes() {
        baseNodes = new HashMap<>();
        childNodes = new HashMap<>();
        Network network = layer.getNetwork();
        BoundingBoxCalculator bbc = new BoundingBoxCalculator();
        for(Node node : network.getNodes()) {
            bbc.addPoint(node.getX(), node.getY());
        }
        // The quadtree holds only the nodes kept as bases and is bounded by the box around all
        // nodes.
        VisualQuadTree<Id> handledNodes = new VisualQuadTree<Id>(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(), new VisualQuadTree.ObjectAdaptor<Id>() {

            @Override
            public double getX(Id object) {
                return network.getNode(object).getX();
            }

            @Override
            public double getY(Id object) {
                return network.getNode(object).getY();
            }
        });
        // Greedy in iteration order: with a threshold of 10, A at (0,0) is kept and B at (3,4), 5
        // away, joins A. C at (20,0) is 20 from A and becomes a base, while a threshold of 0 keeps
        // every node.
        for(Node node : network.getNodes()) {
            Id potentialBaseNodeId = handledNodes.getNearest(node.getX(), node.getY());
            Node potentialBaseNode = (potentialBaseNodeId == null) ? null : network.getNode(potentialBaseNodeId);
            // An empty tree yields infinity, so the first node is always kept as a base.
            double distance = (potentialBaseNode == null) ? Double.POSITIVE_INFINITY : CoordUtils.calcDistance(node.getX(), node.getY(), potentialBaseNode.getX(), potentialBaseNode.getY());
            if(distance < collapseNodesThreshold) {
                combineNodes(potentialBaseNode, node);
            } else {
                handledNodes.put(node.getId());
            }
        }
    }

    private void combineNodes(Node baseNode, Node node) {
        baseNodes.put(node.getId(), baseNode.getId());
        List<Id> childList = childNodes.computeIfAbsent(baseNode.getId(), key -> new ArrayList<>(3));
        childList.add(node.getId());
    }

    private void combineLinks() {
        baseLinks = new HashMap<>();
        childLinks = new HashMap<>();
        Network network = layer.getNetwork();
        Map<Id, Map<Id, Id>> fromToBaseLinks = new HashMap<>();
        for(com.welrania.via.data.network.Link link : network.getLinks()) {
            Id fromId = link.getFromNode().getId();
            Id toId = link.getToNode().getId();
            if(collapseNodes) {
                fromId = baseNodes.getOrDefault(fromId, fromId);
                toId = baseNodes.getOrDefault(toId, toId);
            }
            // Swapping to ascending id order gives A→B and B→A the same key, so opposite links
            // fall into one group.
            if(combineOppositeLinks && fromId.compareTo(toId) > 0) {
                Id tmp = fromId;
                fromId = toId;
                toId = tmp;
            }
            Map<Id, Id> toMap = fromToBaseLinks.computeIfAbsent(fromId, k -> new HashMap<>(3));
            Id baseLinkId = toMap.get(toId);
            // The first link seen for a from/to key becomes the base, and later links with the
            // same key are folded into it.
            if(baseLinkId == null) {
                toMap.put(toId, link.getId());
            }
            else {
                combineLinks(baseLinkId, link.getId());
            }
        }
    }

    private void combineLinks(Id baseLink, Id link) {
        baseLinks.put(link, baseLink);
        // A new group list is seeded with the base link, so the group a base returns always
        // includes it.
        List<Id> childList = childLinks.computeIfAbsent(baseLink, key -> {
            List<Id> list = new ArrayList<>(3);
            list.add(baseLink);
            return list;
        });
        childList.add(link);
    }

    boolean ignoreLink(Id linkId) {
        return ((baseLinks != null) && (baseLinks.containsKey(linkId)));
    }

    boolean ignoreNode(Id nodeId) {
        return ((baseNodes != null) && (baseNodes.containsKey(nodeId)));
    }

    List<Id> childLinks(Id linkId) {
        if(childLinks == null) {
            return Collections.singletonList(linkId);
        }
        List<Id> l = childLinks.get(linkId);
        if(l == null) {
            return Collections.singletonList(linkId);
        }
        return l;
    }

    /**
     * Unlike childLinks, a base's list here holds only absorbed nodes, without the base itself.
     */
    List<Id> childNodes(Id nodeId) {
        if(childNodes == null) {
            return Collections.singletonList(nodeId);
        }
        List<Id> l = childNodes.get(nodeId);
        if(l == null) {
            return Collections.singletonList(nodeId);
        }
        return l;
    }
}

/*
 * Builds editable copies of a network's nodes and links, projected into the layer's coordinate
 * system. Each is reachable both by Id and by a dense int index, and the node and link quad trees
 * hold only these ints. Initialization reprojects every node, grows a bounding box around the
 * projected points, and only then creates each quad tree from those bounds before inserting all
 * indices. Because each tree is sized when it is built, the QuadTreeUpdatedAfterAdd/Remove methods
 * rebuild a whole tree when a change moves a bounding-box edge. A CRS change reprojects everything
 * from the stored original coordinates and rebuilds both trees.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.utils.data.coords.BoundingBoxCalculator;
import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;

import gnu.trove.map.hash.THashMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.locationtech.jts.geom.Coordinate;

/**
 * Holds the editable node and link objects of a network layer and keeps them
 * in the quad trees.
 */
class EditableNetworkLayerData extends AbstractNetworkLayerData {

    /**
     * The Id-by-index and index-by-Id maps are kept as inverse pairs: every index in nodeIds maps
     * back through nodeIndices to the same Id, and likewise for the two link maps.
     */
    final Int2ObjectMap<Id> nodeIds;
    final Int2ObjectMap<Id> linkIds;
    final Object2IntMap<Id> nodeIndices;
    final Object2IntMap<Id> linkIndices;
    /**
     * The live objects keyed by Id. Counts, iterators and the bounding-box recomputation after a
     * removal all read these maps.
     */
    final Map<Id, EditableNode> nodes;
    final Map<Id, EditableLink> links;
    /**
     * Index sources starting at 0. Each call hands out the next integer and nothing here returns
     * one, so indices stay unique but can have gaps.
     */
    private final AtomicInteger nodeCounter;
    private final AtomicInteger linkCounter;

    /**
     * Bounds of projected node positions and of link end points. Each quad tree is built from one
     * of these and is rebuilt when it changes.
     */
    BoundingBoxCalculator nodeBbc;
    BoundingBoxCalculator linkBbc;

    public EditableNetworkLayerData(NetworkLayerImpl layer, Network network, Preferences.KnownCrs baseCrs,
            Preferences.KnownCrs crs, CoordinateTransformation transform) {
        super(layer, network, baseCrs, crs);

        this.nodes = new THashMap<Id, EditableNode>();
        this.links = new THashMap<Id, EditableLink>();
        this.nodeIndices = new Object2IntOpenHashMap<Id>();
        this.linkIndices = new Object2IntOpenHashMap<Id>();
        // An unknown Id yields -1 rather than 0, which getNodeIndex and getLinkIndex pass on to
        // signal absence.
        this.nodeIndices.defaultReturnValue(-1);
        this.linkIndices.defaultReturnValue(-1);
        this.nodeIds = new Int2ObjectOpenHashMap<Id>();
        this.linkIds = new Int2ObjectOpenHashMap<Id>();

        this.nodeCounter = new AtomicInteger(0);
        this.linkCounter = new AtomicInteger(0);
        initialize(transform);

    }

    public int nextNodeIndex() {
        return nodeCounter.getAndIncrement();
    }

    public int nextLinkIndex() {
        return linkCounter.getAndIncrement();
    }

    private void initialize(CoordinateTransformation transform) {
        // A null transformation means coordinates are used unchanged.
        CoordinateTransformation t = (transform == null) ? new IdentityTransformation() : transform.clone();
        this.coordinateTransformation = t;
        Coordinate c = new Coordinate();

        this.nodeBbc = new BoundingBoxCalculator();

        // Each node keeps its source coordinates as the original and the reprojected ones as its
        // working position; update reprojects from the originals.
        for (Node n : network.getNodes()) {
            t.reproject(n.getX(), n.getY(), c);
            this.nodeBbc.addPoint(c.x, c.y);
            int index;
            index = nextNodeIndex();
            this.nodes.put(n.getId(), new EditableNode(n.getId(), n.getX(), n.getY(), c.x, c.y));
            this.nodeIds.put(index, n.getId());
            this.nodeIndices.put(n.getId(), index);
            // Once abortInitialization is true, the method returns at once, leaving the trees
            // missing or partly filled and isInitialized false.
            if (this.abortInitialization)
                return;
        }
        // The tree is created only after every node has been added to nodeBbc, because its bounds
        // are taken from it at construction.
        this.nodeQT = new VisualIntQuadTree(this.nodeBbc.getMinX(), this.nodeBbc.getMinY(), this.nodeBbc.getMaxX(),
                this.nodeBbc.getMaxY(), new NodeAdaptor(this));

        this.linkBbc = new BoundingBoxCalculator();

        for (com.welrania.via.data.network.Link l : network.getLinks()) {
            // Ends are looked up among the editable nodes just created, so links share node
            // objects with the node map and see later node moves.
            EditableNode fromNode = this.nodes.get(l.getFromNode().getId());
            EditableNode toNode = this.nodes.get(l.getToNode().getId());
            this.linkBbc.addPoint(fromNode.getX(), fromNode.getY());
            this.linkBbc.addPoint(toNode.getX(), toNode.getY());
            int index;
            index = nextLinkIndex();
            EditableLink editableLink = new EditableLink(l, fromNode, toNode);
            this.links.put(l.getId(), editableLink);
            this.linkIds.put(index, l.getId());
            this.linkIndices.put(l.getId(), index);
            // Each link is added to its start node's outgoing list and its end node's incoming
            // list.
            fromNode.getOutLinks().add(editableLink);
            toNode.getInLinks().add(editableLink);
            if (this.abortInitialization)
                return;
        }
        this.linkAdaptor = new LinkAdaptor(this);
        this.linkQT = new VisualIntAreaQuadTree(this.linkBbc.getMinX(), this.linkBbc.getMinY(), this.linkBbc.getMaxX(),
                this.linkBbc.getMaxY(), this.linkAdaptor, 100);

        // Indices go into the trees only after both trees exist and all maps are filled.
        for (int idx : this.nodeIndices.values()) {
            this.nodeQT.put(idx);
        }
        if (this.abortInitialization)
            return;
        for (int idx : this.linkIndices.values()) {
            this.linkQT.put(idx);
        }
        // The offset is applied after all links exist, and only then is the data marked
        // initialized.
        setLinkOffset(this.layer.getOffset());
        this.isInitialized = true;
    }

    @Override
    public void setLinkOffset(int offset) {
        super.setLinkOffset(offset);
        // The layer's integer offset is converted by NetworkUtils according to whether the layer
        // uses WGS84.
        float o = NetworkUtils.getAdjustedOffset(offset, layer.isWGS84());
        boolean completed = true;
        // If the link map changes during a pass, the caught ConcurrentModificationException
        // restarts the whole pass. Links already set simply get the same value again, so the loop
        // ends after the first pass that completes.
        do {
            completed = true;
            try {
                NetworkLayer.LinkIterator iter = this.linkIterator();
                while (iter.hasNext()) {
                    Link link = iter.next();
                    if (link instanceof EditableLink)
                        ((EditableLink) link).setOffset(o);
                }
            } catch (ConcurrentModificationException e) {
                completed = false;
            }
        } while (!completed);
    }

    /**
     * Reprojects all nodes with the given transformation and rebuilds the
     * bounding boxes and quad trees.
     */
    private void update(CoordinateTransformation transform) {

        CoordinateTransformation t = (transform == null) ? new IdentityTransformation() : transform.clone();
        this.coordinateTransformation = t;
        Coordinate c = new Coordinate();
        this.nodeBbc = new BoundingBoxCalculator();
        for (EditableNode n : nodes.values()) {
            // Starting from the original coordinates rather than the current ones means several
            // CRS switches never stack transformations.
            t.reproject(n.getOriginalX(), n.getOriginalY(), c);
            this.nodeBbc.addPoint(c.x, c.y);
            n.setX(c.x);
            n.setY(c.y);
        }
        this.nodeQT = new VisualIntQuadTree(this.nodeBbc.getMinX(), this.nodeBbc.getMinY(), this.nodeBbc.getMaxX(),
                this.nodeBbc.getMaxY(), new NodeAdaptor(this));
        this.linkBbc = new BoundingBoxCalculator();
        for (EditableLink editableLink : links.values()) {
            this.linkBbc.addPoint(editableLink.getFromNode().getX(), editableLink.getFromNode().getY());
            this.linkBbc.addPoint(editableLink.getToNode().getX(), editableLink.getToNode().getY());
            // Node positions have just changed, so each link's cached direction and normal must be
            // recalculated.
            editableLink.calcDeltas();
        }
        this.linkQT = new VisualIntAreaQuadTree(this.linkBbc.getMinX(), this.linkBbc.getMinY(), this.linkBbc.getMaxX(),
                this.linkBbc.getMaxY(), new LinkAdaptor(this), 100);

        for (int idx : this.nodeIndices.values()) {
            this.nodeQT.put(idx);
        }
        for (int idx : this.linkIndices.values()) {
            this.linkQT.put(idx);
        }
    }

    /**
     * When the node lies outside the current box, the box is grown, the tree is rebuilt from every
     * index in nodeIndices, and the method returns true. The new node's index must therefore be
     * registered before the call. Otherwise it returns false and leaves the tree untouched, so
     * this method does not insert the node's index.
     */
    boolean nodeQuadTreeUpdatedAfterAdd(EditableNode editableNode) {
        if ((editableNode.getX() < nodeBbc.getMinX()) || (editableNode.getX() > nodeBbc.getMaxX())
                || (editableNode.getY() < nodeBbc.getMinY()) || (editableNode.getY() > nodeBbc.getMaxY())) {

            nodeBbc.addPoint(editableNode.getX(), editableNode.getY());
            this.nodeQT = new VisualIntQuadTree(this.nodeBbc.getMinX(), this.nodeBbc.getMinY(), this.nodeBbc.getMaxX(),
                    this.nodeBbc.getMaxY(), new NodeAdaptor(this));
            for (int idx : this.nodeIndices.values()) {
                this.nodeQT.put(idx);
            }
            return true;
        }
        return false;
    }

    boolean nodeQuadTreeUpdatedAfterRemove(EditableNode editableNode) {
        // Returns false when the node touches none of the four box edges, since then its removal
        // cannot shrink the box. Otherwise the box is recomputed from the nodes map, so the node
        // must already be gone from nodes and nodeIndices. Example: with box x 0..10, y 0..5, a
        // removed node at (10, 2) lies on maxX, so a rebuild follows.
        if ((editableNode.getX() != nodeBbc.getMinX()) && (editableNode.getX() != nodeBbc.getMaxX())
                && (editableNode.getY() != nodeBbc.getMinY()) && (editableNode.getY() != nodeBbc.getMaxY())) {
            return false;
        }
        nodeBbc = new BoundingBoxCalculator();
        for (EditableNode n : nodes.values()) {
            nodeBbc.addPoint(n.getX(), n.getY());
        }
        this.nodeQT = new VisualIntQuadTree(this.nodeBbc.getMinX(), this.nodeBbc.getMinY(), this.nodeBbc.getMaxX(),
                this.nodeBbc.getMaxY(), new NodeAdaptor(this));
        for (int idx : this.nodeIndices.values()) {
            this.nodeQT.put(idx);
        }
        return true;
    }

    /**
     * Same rule as for nodes, applied to both ends: the tree is rebuilt if either end falls
     * outside linkBbc.
     */
    boolean linkQuadTreeUpdatedAfterAdd(EditableLink editableLink) {
        if ((editableLink.getFromNode().getX() < linkBbc.getMinX())
                || (editableLink.getFromNode().getX() > linkBbc.getMaxX())
                || (editableLink.getFromNode().getY() < linkBbc.getMinY())
                || (editableLink.getFromNode().getY() > linkBbc.getMaxY())
                || (editableLink.getToNode().getX() < linkBbc.getMinX())
                || (editableLink.getToNode().getX() > linkBbc.getMaxX())
                || (editableLink.getToNode().getY() < linkBbc.getMinY())
                || (editableLink.getToNode().getY() > linkBbc.getMaxY())) {

            linkBbc.addPoint(editableLink.getFromNode().getX(), editableLink.getFromNode().getY());
            linkBbc.addPoint(editableLink.getToNode().getX(), editableLink.getToNode().getY());
            this.linkQT = new VisualIntAreaQuadTree(this.linkBbc.getMinX(), this.linkBbc.getMinY(),
                    this.linkBbc.getMaxX(), this.linkBbc.getMaxY(), new LinkAdaptor(this), 100);

            for (int idx : this.linkIndices.values()) {
                this.linkQT.put(idx);
            }
            return true;
        }
        return false;
    }

    boolean linkQuadTreeUpdatedAfterRemove(EditableLink editableLink) {
        // A rebuild follows when any end coordinate equals any box edge, even if another link
        // still reaches that edge.
        if ((editableLink.getFromNode().getX() != linkBbc.getMinX())
                && (editableLink.getFromNode().getX() != linkBbc.getMaxX())
                && (editableLink.getFromNode().getY() != linkBbc.getMinY())
                && (editableLink.getFromNode().getY() != linkBbc.getMaxY())
                && (editableLink.getToNode().getX() != linkBbc.getMinX())
                && (editableLink.getToNode().getX() != linkBbc.getMaxX())
                && (editableLink.getToNode().getY() != linkBbc.getMinY())
                && (editableLink.getToNode().getY() != linkBbc.getMaxY())) {
            return false;
        }

        linkBbc = new BoundingBoxCalculator();
        for (EditableLink l : links.values()) {
            linkBbc.addPoint(l.getFromNode().getX(), l.getFromNode().getY());
            linkBbc.addPoint(l.getToNode().getX(), l.getToNode().getY());
        }
        linkQT = new VisualIntAreaQuadTree(linkBbc.getMinX(), linkBbc.getMinY(), linkBbc.getMaxX(), linkBbc.getMaxY(),
                new LinkAdaptor(this), 100);

        for (int idx : this.linkIndices.values()) {
            this.linkQT.put(idx);
        }
        return true;
    }

    @Override
    public void setKnownCrs(Preferences.KnownCrs crs, CoordinateTransformation transform) {
        // Compared by identity; calling again with the same crs but a different transformation
        // does nothing.
        if (this.crs != crs) {
            this.crs = crs;
            this.update(transform);
        }
    }

    @Override
    public int getLinksCount() {
        return this.links.size();
    }

    @Override
    public int getNodesCount() {
        return this.nodes.size();
    }

    @Override
    public Link getLink(Id linkId) {
        return this.links.get(linkId);
    }

    /**
     * Resolves index to Id through linkIds, then Id to link.
     */
    @Override
    public Link getLink(int index) {
        Id linkId = this.linkIds.get(index);
        return getLink(linkId);
    }

    @Override
    public void loadLink(int index, LinkImpl link) {
        Id linkId = this.linkIds.get(index);
        loadLink(linkId, link);
    }

    /**
     * An unknown Id leaves link untouched, keeping whatever it held. Otherwise link gets exactly
     * two points, the offset start and end, in xys slots 0 to 3, so xys must hold at least four
     * values.
     */
    private void loadLink(Id linkId, LinkImpl link) {
        EditableLink l = links.get(linkId);
        if (l == null)
            return;
        float fromX = l.getFromX();
        float fromY = l.getFromY();
        float toX = l.getToX();
        float toY = l.getToY();
        link.coordCount = 2;
        link.xys[0] = fromX;
        link.xys[1] = fromY;
        link.xys[2] = toX;
        link.xys[3] = toY;
        link.link = l;
    }

    @Override
    public com.welrania.via.data.network.Link[] getLinks() {
        return this.links.values().toArray(new EditableLink[this.getLinksCount()]);
    }

    @Override
    public Node getNode(Id nodeId) {
        return this.nodes.get(nodeId);
    }

    @Override
    public Node getNode(int index) {
        Id nodeId = this.nodeIds.get(index);
        return getNode(nodeId);
    }

    @Override
    public void loadNode(int index, NodeImpl node) {
        Id nodeId = this.nodeIds.get(index);
        loadNode(nodeId, node);
    }

    private void loadNode(Id nodeId, NodeImpl node) {
        EditableNode editableNode = nodes.get(nodeId);
        // The node receives the projected position, not the original coordinates.
        node.update(nodeId, editableNode.getX(), editableNode.getY());

    }

    @Override
    public Node[] getNodes() {
        return this.nodes.values().toArray(new EditableNode[this.getNodesCount()]);
    }

    /**
     * Walks the live node map, not the indices, which have gaps once a node was removed. Changes
     * made during iteration show up as ConcurrentModificationException.
     */
    @Override
    public NetworkLayer.NodeIterator nodeIterator() {
        final Iterator<EditableNode> iter = this.nodes.values().iterator();
        return new NetworkLayer.NodeIterator() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Node next() {
                return iter.next();
            }
        };
    }

    @Override
    public NetworkLayer.LinkIterator linkIterator() {
        // Iterates the live link map; setLinkOffset depends on the ConcurrentModificationException
        // from this iterator to restart its pass.
        final Iterator<EditableLink> iter = this.links.values().iterator();
        return new NetworkLayer.LinkIterator() {
            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Link next() {
                return iter.next();
            }
        };
    }

    @Override
    public int getNodeIndex(Id nodeId) {
        // Returns -1 for an unknown Id, as set by defaultReturnValue in the constructor.
        return this.nodeIndices.getInt(nodeId);

    }

    @Override
    public int getLinkIndex(Id linkId) {
        return this.linkIndices.getInt(linkId);
    }

    @Override
    public boolean hasLinkDetails() {
        // Links carry only their two end points, which loadLink writes.
        return false;
    }

}

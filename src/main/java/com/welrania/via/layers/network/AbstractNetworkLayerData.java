/*
 * Holds the state shared by network layer data implementations: the network, its owning layer, the
 * base and used coordinate systems, the active transformation, and the node and link quad trees
 * that subclasses fill during initialization. Nested iterators walk nodes and links by index.
 * Nested adaptors let the quad trees read positions and bounds by index through loadNode and
 * loadLink, each reusing one scratch object. Offsets flow from the layer through
 * NetworkUtils.getAdjustedOffset into the link adaptor, which applies them when measuring link
 * distances.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;

/**
 * Common methods for network layer data
 */
abstract class AbstractNetworkLayerData implements NetworkLayerData
{
    final Network network;
    final NetworkLayerImpl layer;
    Preferences.KnownCrs baseCrs;
    Preferences.KnownCrs crs;
    CoordinateTransformation coordinateTransformation;
    /**
     * Subclasses set isInitialized once a build completes and poll abortInitialization during the
     * build so it can stop early.
     */
    transient boolean isInitialized = false;
    transient boolean abortInitialization = false;
    /**
     * Stays null until a subclass builds the link quad tree, so offset calls made before then
     * reach no adaptor.
     */
    LinkAdaptor linkAdaptor = null;
    VisualIntAreaQuadTree linkQT = null;
    VisualIntQuadTree nodeQT = null;
    /**
     * Updated only by setOffset, not by setLinkOffset.
     */
    float currentLinkOffset = 0;

    AbstractNetworkLayerData(NetworkLayerImpl layer, Network network, Preferences.KnownCrs baseCrs, Preferences.KnownCrs crs)
    {
        this.network = network;
        this.layer = layer;
        this.baseCrs = baseCrs;
        this.crs = crs;
    }

    /**
     * @return <code>true</code> if the initialization is finished, <code>false</code> otherwise
     */
    @Override
    public boolean isInitialized()
    {
        return isInitialized;
    }

    @Override
    public void abortInitialization()
    {
        abortInitialization = true;
    }

    @Override
    public Preferences.KnownCrs getBaseCrs()
    {
        return baseCrs;
    }

    @Override
    public Preferences.KnownCrs getUsedCrs()
    {
        return crs;
    }

    /**
     * @return the coordinate transformation
     */
    @Override
    public CoordinateTransformation getCoordinateTransformation()
    {
        return coordinateTransformation;
    }

    @Override
    public VisualIntQuadTree getNodeQuadTree()
    {
        return nodeQT;
    }

    @Override
    public VisualIntAreaQuadTree getLinkQuadTree()
    {
        return linkQT;
    }

    /**
     * Converts the raw offset using the layer's WGS84 flag and forwards it to the adaptor if one
     * exists, without recording it in currentLinkOffset.
     */
    public void setLinkOffset(int offset)
    {
        float o = NetworkUtils.getAdjustedOffset(offset, layer.isWGS84());
        if (linkAdaptor != null)
        {
            linkAdaptor.setLinkOffset(o);
        }
    }

    static class NodeIteratorImpl implements NetworkLayer.NodeIterator
    {
        private final AbstractNetworkLayerData data;
        /**
         * Starts at -1 so the first next() yields index 0; max is read once at construction, so
         * later count changes are not seen.
         */
        private int position = -1;
        private final int max;

        NodeIteratorImpl(AbstractNetworkLayerData data)
        {
            this.data = data;
            this.max = data.getNodesCount();
        }

        @Override
        public boolean hasNext()
        {
            return position + 1 < max;
        }

        @Override
        public Node next()
        {
            // next() advances without a bounds check, so callers must check hasNext first.
            position++;
            return data.getNode(position);
        }
    }

    static class LinkIteratorImpl implements NetworkLayer.LinkIterator
    {
        private final AbstractNetworkLayerData data;
        private int position = -1;
        private final int max;

        LinkIteratorImpl(AbstractNetworkLayerData data)
        {
            this.data = data;
            this.max = data.getLinksCount();
        }

        @Override
        public boolean hasNext()
        {
            return position + 1 < max;
        }

        @Override
        public Link next()
        {
            position++;
            return data.getLink(position);
        }
    }

    @Override
    public void setOffset(int offset)
    {
        float o = NetworkUtils.getAdjustedOffset(offset, layer.isWGS84());
        currentLinkOffset = o;
        if (linkAdaptor != null)
        {
            linkAdaptor.setLinkOffset(o);
        }
    }

    static class NodeAdaptor implements VisualIntQuadTree.ObjectAdaptor
    {
        final NetworkLayerData nodesData;
        /**
         * One scratch node is refilled by loadNode on every getX and getY call, so each coordinate
         * read reloads the node at that index.
         */
        private final NodeImpl node = new NodeImpl(null, 0, 0);

        NodeAdaptor(AbstractNetworkLayerData nodesData)
        {
            this.nodesData = nodesData;
        }

        public double getX(int index)
        {
            nodesData.loadNode(index, node);
            return node.getX();
        }

        public double getY(int index)
        {
            nodesData.loadNode(index, node);
            return node.getY();
        }

    }

    static class LinkAdaptor implements VisualIntAreaQuadTree.ObjectAdaptor
    {
        final NetworkLayerData linksData;
        /**
         * Scratch link reused by every call; loadLink replaces its coordinate array when a link
         * has more points than it holds.
         */
        private final LinkImpl link = new LinkImpl(2, new float[4], null);
        private float linkOffset = 0f;
        private boolean useDetailedGeometry;

        LinkAdaptor(NetworkLayerData linksData)
        {
            this.linksData = linksData;
            // Whether detailed geometry is used is captured once, when the adaptor is created.
            this.useDetailedGeometry = linksData.hasLinkDetails();
        }

        void setLinkOffset(float linkOffset)
        {
            this.linkOffset = linkOffset;
        }

        public VisualIntAreaQuadTree.Rect getBounds(int index)
        {
            linksData.loadLink(index, link);
            float fx = link.getFromX();
            float fy = link.getFromY();
            float tx = link.getToX();
            float ty = link.getToY();
            // Bounds span only the from and to endpoints. For example, from (5,2) to (1,8) gives
            // the rectangle (1,2)-(5,8).
            return new VisualIntAreaQuadTree.Rect(Math.min(fx, tx), Math.min(fy, ty), Math.max(fx, tx), Math.max(fy, ty));
        }

        public double calcDistance(double x, double y, int index)
        {
            linksData.loadLink(index, link);
            // The distance takes the current link offset into account and, when enabled, the
            // detailed geometry.
            return NetworkUtils.calcDistance(x, y, link, linkOffset, useDetailedGeometry);
        }

    }
}

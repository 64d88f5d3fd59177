/*
 * Builds the drawable form of a network. Initialization reprojects every node and link through the
 * given transformation into direct byte buffers, records id-to-index maps, and fills node and link
 * quad trees bounded by the node extent. Links are stored either as fixed 16-byte from/to pairs
 * or, with link details, as variable-length point runs located through a separate position table.
 * loadLink and loadNode decode these buffers into reusable objects for the quad-tree adaptors,
 * while iterators read through a copy with duplicated buffers so the original buffer positions are
 * left alone. Changing the coordinate system rebuilds everything.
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

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.ByteBuffer;

import org.locationtech.jts.geom.Coordinate;

/**
 * Stores the given data and contains all otherwise used data for drawing the network layer.
 * <p>Node and link coordinates are stored in direct byte buffers. Nodes and links are
 * also stored in quad trees.
 * <p>Helper maps and buffers for finding nodes and links by id or index are also constructed.
 */
class DefaultNetworkLayerData extends AbstractNetworkLayerData
{
    /**
     * Shared zero-length array used when a link has no detail points.
     */
    private static final float[] EMPTY_XYS = new float[0];

    private final ByteBuffer linksData;
    // links here are the original links of the network.
    private final com.welrania.via.data.network.Link[] links;
    /**
     * The id maps return -1 for missing ids, because defaultReturnValue is set to -1 in the
     * constructor.
     */
    private final Object2IntMap<Id> linkIndices;

    /**
     * These flags and sizes fix the layout of linkPositions entries and are decided in the
     * constructor from the total data size and the longest detail run.
     */
    private final boolean using8ByteAddresses;
    private final boolean using2ByteLength;
    /**
     * For example, a 4-byte offset plus a 1-byte length gives 5 bytes per entry.
     */
    private final int bytesPerLinkPosition;
    private final ByteBuffer linkPositions;
    private final boolean linksFixedSize;
    
    private final boolean useLinkDetails;

    /**
     * Each node is an x,y float pair, 8 bytes.
     */
    private static final int BYTES_PER_NODE = Float.BYTES * 2;
    private final ByteBuffer nodesData;
    // nodes here are the original nodes of the network.
    private final Node[] nodes;
    private final Object2IntMap<Id> nodeIndices;

    /**
     * The copy shares the arrays, maps and quad trees with the original but gets duplicated
     * buffers, which share content yet keep their own positions. Its positioned reads therefore
     * leave the original's buffers alone. The copy's isInitialized stays false and its linkAdaptor
     * stays null.
     */
    private DefaultNetworkLayerData(NetworkLayerImpl layer, DefaultNetworkLayerData original)
    {
        super(layer, original.network, original.baseCrs, original.crs);
        linksData = original.linksData.duplicate();
        links = original.links;
        linkIndices = original.linkIndices;
        linkQT = original.linkQT;
        nodesData = original.nodesData.duplicate();
        nodes = original.nodes;
        nodeIndices = original.nodeIndices;
        nodeQT = original.nodeQT;
        using8ByteAddresses = original.using8ByteAddresses;
        using2ByteLength = original.using2ByteLength;
        bytesPerLinkPosition = original.bytesPerLinkPosition;
        linkPositions = original.linkPositions == null ? null : original.linkPositions.duplicate();
        linksFixedSize = original.linksFixedSize;
        useLinkDetails = original.useLinkDetails;
    }

    public DefaultNetworkLayerData getSafeCopy()
    {
        return new DefaultNetworkLayerData(layer, this);
    }

    DefaultNetworkLayerData(NetworkLayerImpl layer, Network network, boolean useLinkDetails, Preferences.KnownCrs baseCrs, Preferences.KnownCrs crs, CoordinateTransformation transform)
    {
        super(layer, network, baseCrs, crs);

        nodeIndices = new Object2IntOpenHashMap<>();
        nodeIndices.defaultReturnValue(-1);
        // Both the nodes array and the 8-bytes-per-node buffer are sized from the network's node
        // count.
        nodes = new Node[getNodesCount()];
        nodesData = ByteBuffer.allocateDirect(getNodesCount() * BYTES_PER_NODE);

        linkIndices = new Object2IntOpenHashMap<>();
        linkIndices.defaultReturnValue(-1);
        links = new com.welrania.via.data.network.Link[getLinksCount()];

        this.useLinkDetails = useLinkDetails;

        int maxLength = 0;
        long size = 0;
        if (!this.useLinkDetails)
        {
            // Without details each link is exactly two points, 2 × 8 = 16 bytes. Offsets then
            // follow from the index alone, so no position table is needed.
            linksData = ByteBuffer.allocateDirect(getLinksCount() * (BYTES_PER_NODE * 2));
            linksFixedSize = true;
            linkPositions = null;
            using2ByteLength = false;
            using8ByteAddresses = false;
            bytesPerLinkPosition = 0;
        }
        else
        {
            linksFixedSize = false;

            for (com.welrania.via.data.network.Link link : network.getLinks())
            {
                // Every link stores at least its two endpoints, 4 floats or 16 bytes.
                size += (2 + 2) * (long) Float.BYTES;
                float[] linkDetails = link.getLinkDetails();
                if (linkDetails != null)
                {
                    size += linkDetails.length * (long) Float.BYTES;
                    // maxLength counts detail points (float pairs), not floats.
                    if (linkDetails.length / 2 > maxLength)
                    {
                        maxLength = linkDetails.length / 2;
                    }
                }
            }

            // The stored length is the detail points plus the two endpoints, and a single byte is
            // read back unsigned up to 255. For example, 253 detail points give a length of 255,
            // which fits a byte, while 254 give 256, which needs a short.
            using2ByteLength = maxLength > 0xFD;
            using8ByteAddresses = size > Integer.MAX_VALUE;
            // For example, an 8-byte offset plus a 2-byte length gives 10 bytes per entry.
            bytesPerLinkPosition = (using8ByteAddresses ? Long.BYTES : Integer.BYTES) + (using2ByteLength ? Short.BYTES : Byte.BYTES);

            linkPositions = ByteBuffer.allocateDirect(getLinksCount() * bytesPerLinkPosition);
            linksData = ByteBuffer.allocateDirect((int) size);
        }

        // Initialization runs inside the constructor, so a new instance is fully built unless it
        // was aborted.
        initialize(transform);
    }

    /**
     * Synchronized and returns at once when already built; setKnownCrs clears isInitialized first
     * to force a rebuild.
     */
    private synchronized void initialize(CoordinateTransformation transform)
    {
        if (isInitialized)
        {
            return;
        }

        nodeIndices.clear();
        linkIndices.clear();

        Coordinate coord = new Coordinate();
        // A null transform stores coordinates unchanged; otherwise a clone of the argument becomes
        // the stored transformation, not the argument itself.
        CoordinateTransformation t = (transform == null ? new IdentityTransformation() : transform.clone());
        coordinateTransformation = t;

        // The bounding box is collected from nodes only and later bounds both quad trees.
        BoundingBoxCalculator bbc = new BoundingBoxCalculator();
        
        
        // Resetting the position lets a rebuild overwrite the buffer from the start.
        nodesData.position(0);

        int index = 0;
        for (Node node : network.getNodes())
        {
            t.reproject(node.getX(), node.getY(), coord);
            double x = coord.x;
            double y = coord.y;
            bbc.addPoint(x, y);

            nodesData.putFloat((float) x);
            nodesData.putFloat((float) y);

            nodeIndices.put(node.getId(), index);
            nodes[index] = node;
            ++index;

            // Aborting returns with isInitialized still false and the quad trees not yet filled.
            if (abortInitialization)
            {
                return;
            }
        }

        // The tree is created empty; node indices are inserted only after all links are written.
        this.nodeQT =
                new VisualIntQuadTree(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(),
                        new NodeAdaptor(this));

        linksData.position(0);

        index = 0;
        for (com.welrania.via.data.network.Link link : network.getLinks())
        {
            // If useLinkDetails, use the linkDetails from the underlying network
            // otherwise, assign the empty linkDetails
            float[] linkDetails = !useLinkDetails ? EMPTY_XYS : link.getLinkDetails();
            // getLinkDetails may return null, which is treated the same as an empty array so the
            // length and loop below stay uniform.
            if (linkDetails == null)
            {
                linkDetails = EMPTY_XYS;
            }
            // Counts points, not floats. For example, 6 detail floats give 3 points, so the length
            // is 5.
            int length = 2 + linkDetails.length / 2;

            // The table entry records where this link's points start in linksData and how many
            // there are, in the order loadLink decodes them.
            if (!linksFixedSize)
            {
                if (using8ByteAddresses)
                {
                    linkPositions.putLong(linksData.position());
                }
                else
                {
                    linkPositions.putInt(linksData.position());
                }
                if (using2ByteLength)
                {
                    // A short read back unsigned allows lengths up to 65535.
                    linkPositions.putShort((short) length);
                }
                else
                {
                    linkPositions.put((byte) length);
                }
            }

            // Points are written from-node, then details, then to-node, which is the order
            // loadLink reads back into xys.
            t.reproject(link.getFromNode().getX(), link.getFromNode().getY(), coord);
            linksData.putFloat((float) coord.x);
            linksData.putFloat((float) coord.y);

            for (int i = 0; i < linkDetails.length; i += 2)
            {
                t.reproject(linkDetails[i], linkDetails[i + 1], coord);
                linksData.putFloat((float) coord.x);
                linksData.putFloat((float) coord.y);
            }

            t.reproject(link.getToNode().getX(), link.getToNode().getY(), coord);
            linksData.putFloat((float) coord.x);
            linksData.putFloat((float) coord.y);

            linkIndices.put(link.getId(), index);
            links[index] = link;
            ++index;

            if (abortInitialization)
            {
                return;
            }
        }

        // The adaptor is kept in a field so that setOffset can later pass offsets to it.
        this.linkAdaptor = new LinkAdaptor(this);
        this.linkQT =
                new VisualIntAreaQuadTree(bbc.getMinX(), bbc.getMinY(), bbc.getMaxX(), bbc.getMaxY(),
                        linkAdaptor, 100);

        for (int idx = 0; idx < getNodesCount(); idx++)
        {
            nodeQT.put(idx);
        }
        // The abort flag is checked between node and link insertion, not inside these loops.
        if (abortInitialization)
        {
            return;
        }

        for (int idx = 0; idx < getLinksCount(); idx++)
        {
            linkQT.put(idx);
        }

        // Applies the layer's current offset to the new adaptor. The flag is set last, so
        // isInitialized is true only after a full build.
        setOffset(layer.getOffset());

        isInitialized = true;
    }

    @Override
    public void setKnownCrs(Preferences.KnownCrs crs, CoordinateTransformation transform)
    {
        // A rebuild happens only when the coordinate system actually changes; the same crs with a
        // different transform is ignored. initialize then replaces the stored transformation with
        // its clone.
        if (this.crs != crs)
        {
            this.crs = crs;
            coordinateTransformation = transform;
            isInitialized = false;
            initialize(transform);
        }
    }

    @Override
    public int getLinksCount()
    {
        return network.getLinksCount();
    }

    @Override
    public int getNodesCount()
    {
        return network.getNodesCount();
    }

    @Override
    public Link getLink(Id linkId)
    {
        // Unknown ids come back as -1 and give null.
        final int index = linkIndices.getInt(linkId);
        if (index < 0)
        {
            return null;
        }
        return getLink(index);
    }

    @Override
    public Link getLink(int index)
    {
        // Starts with an empty array; loadLink allocates one sized to the link.
        LinkImpl visLink = new LinkImpl(0, EMPTY_XYS, null);
        loadLink(index, visLink);
        return visLink;
    }

    @Override
    public synchronized void loadLink(int index, LinkImpl link)
    {
        final int length;
        final int pos;
        if (linkPositions == null)
        {
            // Fixed layout: link 3 starts at byte 3 × 16 = 48.
            pos = index * (BYTES_PER_NODE * 2);
            length = 2;
        }
        else
        {
            linkPositions.position(index * bytesPerLinkPosition);
            if (using8ByteAddresses)
            {
                pos = (int) linkPositions.getLong();
            }
            else
            {
                pos = linkPositions.getInt();
            }
            if (using2ByteLength)
            {
                length = Short.toUnsignedInt(linkPositions.getShort());
            }
            else
            {
                length = Byte.toUnsignedInt(linkPositions.get());
            }
        }
        linksData.position(pos);

        // The array only grows and may hold more points than the link, so readers must use
        // coordCount rather than xys.length.
        if (link.xys.length / 2 < length)
        {
            link.xys = new float[length * 2];
        }
        link.link = links[index];
        link.coordCount = length;
        for (int i = 0; i < length; i++)
        {
            link.xys[i * 2] = linksData.getFloat();
            link.xys[i * 2 + 1] = linksData.getFloat();
        }
        link.update();
    }

    @Override
    public com.welrania.via.data.network.Link[] getLinks()
    {
        return network.getLinks();
    }

    @Override
    public Node getNode(Id nodeId)
    {
        final int index = nodeIndices.getInt(nodeId);
        if (index < 0)
        {
            return null;
        }
        return getNode(index);
    }

    @Override
    public Node getNode(int index)
    {
        // Returns the network node's original coordinates, unlike loadNode, which reads the
        // reprojected values from the buffer.
        Node node = nodes[index];
        double x = node.getX();
        double y = node.getY();
        return new NodeImpl(node.getId(), x, y);
    }

    @Override
    public void loadNode(int index, NodeImpl node)
    {
        Id nodeId = nodes[index].getId();
        // Reads the reprojected float pair at byte index × 8.
        nodesData.position(index * BYTES_PER_NODE);
        float x = nodesData.getFloat();
        float y = nodesData.getFloat();
        node.update(nodeId, x, y);
    }

    @Override
    public Node[] getNodes()
    {
        return network.getNodes();
    }

    @Override
    public NetworkLayer.NodeIterator nodeIterator()
    {
        // Iterators are unavailable until initialization completes, and return null before then.
        if (!isInitialized)
        {
            return null;
        }
        // Iterating over a copy keeps the iterator's buffer reads from moving this instance's
        // buffer positions.
        return new NodeIteratorImpl(new DefaultNetworkLayerData(this.layer, this));
    }

    @Override
    public NetworkLayer.LinkIterator linkIterator()
    {
        if (!isInitialized)
        {
            return null;
        }
        return new LinkIteratorImpl(new DefaultNetworkLayerData(this.layer, this));
    }

    @Override
    public int getNodeIndex(Id nodeId)
    {
        // Returns -1 for unknown ids.
        return nodeIndices.getInt(nodeId);
    }

    @Override
    public int getLinkIndex(Id linkId)
    {
        return linkIndices.getInt(linkId);
    }

	@Override
	public boolean hasLinkDetails() {
		return useLinkDetails;
	}

}

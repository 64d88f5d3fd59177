/*
 * Builds a NetworkImpl from network XML read from a file or a stream. NetworkXmlReader receives
 * each tag from the FastAbstractXmlParser and forwards it to a handler that it picks once from the
 * doctype, either network_v1.dtd or network_v2.dtd. Both handlers add nodes and links to the same
 * network as their start tags arrive. Links look up their end nodes by id in the network as it has
 * been filled so far. A "links" tag can set a capacity factor that scales every later link
 * capacity to a per-hour value. The v2 handler also remembers which node or link is open, so that
 * nested attribute elements are stored against that node or link, or against the network when
 * neither is open.
 */
package com.welrania.via.data.network;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import java.io.InputStream;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Holds the tag names that both version handlers share. Each read call builds a new network and a
 * new parser, so an instance keeps no state between reads.
 */
public class MatsimNetworkReader {
    private static final String NODE = "node";
    private static final String LINK = "link";
    private static final String LINKS = "links";
    private static final String ATTRIBUTE = "attribute";

    /**
     * Same as the two-argument form, with a null reporter.
     */
    public final Network readFile(String filename) throws UncheckedIOException {
        return readFile(filename, null);
    }

    /**
     * The reporter goes straight to the parser's parse call. The network is filled as a side
     * effect of parsing and is returned once parse finishes.
     */
    public final Network readFile(String filename, FilePositionReporter reporter) throws UncheckedIOException {
        NetworkImpl network = new NetworkImpl();
        NetworkXmlReader reader = new NetworkXmlReader(network);
        reader.parse(filename, reporter);
        return network;
    }
    
    /**
     * Stream form of readFile, with no position reporter.
     */
    public final Network read(InputStream stream) throws UncheckedIOException {
        NetworkImpl network = new NetworkImpl();
        NetworkXmlReader reader = new NetworkXmlReader(network);
        reader.parse(stream);
        return network;
    }
    
    private static class NetworkXmlReader extends FastAbstractXmlParser {
        /**
         * Stays null until setDoctype recognises one of the two DTD names. Every tag callback is
         * forwarded to it.
         */
        private XmlTagHandler delegate = null;
        private final NetworkImpl network;
        
        NetworkXmlReader(NetworkImpl network) {
            this.network = network;
        }
        
        public void startTag(String name, Attributes atts, Stack<String> context) {
            delegate.startTag(name, atts, context);
        }
        
        public void endTag(String name, String content, Stack<String> context) {
            delegate.endTag(name, content, context);
        }
            
        @Override
        protected void setDoctype(String doctype) {
            // The base class still receives the doctype first. The null check means only the first
            // recognised doctype selects a handler; a later one cannot replace it partway through
            // the file.
            super.setDoctype(doctype);
            if (delegate == null) {
                if ("network_v1.dtd".equals(doctype))
                    delegate = new NetworkXmlV1Reader(network);
                else if ("network_v2.dtd".equals(doctype))
                    delegate = new NetworkXmlV2Reader(network);
            }
        }
    }

    /**
     * Handler for the v1 format. It builds nodes and links purely from tag attributes, and it acts
     * only on start tags.
     */
    private static class NetworkXmlV1Reader implements XmlTagHandler {
        private final NetworkImpl network;
        /**
         * Multiplier applied to each capacity read after the "links" tag. The default of 1 keeps
         * capacities exactly as they appear in the file.
         */
        private float linkCapFactor = 1.0f;
        
        NetworkXmlV1Reader(NetworkImpl network) {
            this.network = network;
        }

        public void startTag(String name, Attributes atts, Stack<String> context) {
            if (LINK.equals(name))
                startLink(atts);
            else if (NODE.equals(name)) 
                startNode(atts);
            else if (LINKS.equals(name)) 
                startLinks(atts);
        }

        /**
         * The v1 format keeps all of its data in attributes, so closing tags carry nothing to
         * handle.
         */
        public void endTag(String name, String content, Stack<String> context) {}

        /**
         * The id is taken through IdCache, while x and y are required. A missing coordinate
         * reaches Double.parseDouble as null, which throws.
         */
        private void startNode(Attributes atts) {
            NodeImpl node = new NodeImpl(
                    IdCache.get(atts.getValue("id")),
                            Double.parseDouble(atts.getValue("x")),
                            Double.parseDouble(atts.getValue("y")));
            
            network.addNode(node);
        }

        private void startLinks(Attributes atts) {
            // The "links" tag may have a capacity_period declaration,
            // and all link capacities should be multiplied with a factor
            // specified in it so that they are expressed per hour.
            String val = atts.getValue("capperiod");
            // Four spellings are tried in this order, and the first one present wins. For example,
            // capPeriod is used only when capperiod is absent.
            if (val == null)
                val = atts.getValue("capPeriod");
            if (val == null)
                val = atts.getValue("capdivider");
            if (val == null)
                val = atts.getValue("capDivider");
            if (val != null) {
                double seconds = Time.parseTime(val);
                // The factor converts capacity per period into capacity per hour. Suppose the
                // period parses to 43200 seconds: the factor is then 3600/43200 ≈ 0.0833, so a
                // link capacity of 12000 is stored as 1000.
                linkCapFactor = (float) (3600 / seconds);
            }
        }
        
        /**
         * End nodes are looked up by the from and to ids. Each optional value that is missing gets
         * a default: freespeed 0.0, capacity 0, permlanes 0 and length NaN.
         */
        private void startLink(Attributes atts) {
            Node fromNode = network.getNode(Id.create(atts.getValue("from")));
            Node toNode = network.getNode(Id.create(atts.getValue("to")));
            
            String freespeed = atts.getValue("freespeed");
            if (freespeed == null)
                freespeed = "0.0";
            String capacity = atts.getValue("capacity");
            if (capacity == null)
                capacity = "0";
            String permlanes = atts.getValue("permlanes");
            if (permlanes == null)
                permlanes = "0";
            String length = atts.getValue("length");
            if (length == null)
                length = "NaN";
            
            // Capacity is scaled by the factor from the "links" tag. Permlanes is parsed as a
            // float and then truncated, so "1.9" gives 1 lane.
            LinkImpl link = new LinkImpl(
                    IdCache.get(atts.getValue("id")),
                    fromNode, 
                    toNode,
                    StringCache.get(atts.getValue("modes")),
                    Double.parseDouble(freespeed),
                    Double.parseDouble(capacity) * linkCapFactor,
                    (int) Float.parseFloat(permlanes),
                    Double.parseDouble(length));
    
            network.addLink(link);
        }
    }
    
    /**
     * Handler for the v2 format. It handles nodes, links and "links" tags as in v1, and it also
     * stores attribute elements and an optional z coordinate in the network's attribute stores.
     */
    private static class NetworkXmlV2Reader implements XmlTagHandler {
        private final NetworkImpl network;
        private float linkCapFactor = 1.0f;
        
        /**
         * Holds the id of the node whose tag is open, and is cleared at its end tag. While it is
         * set, attribute elements are stored against that node.
         */
        private String currentNodeId = null;
        /**
         * Same role as currentNodeId, but for links. Node ownership is checked first in endTag.
         */
        private String currentLinkId = null;
        /**
         * Set when an attribute tag starts and read when it ends, because the value only arrives
         * as the element's text content.
         */
        private String currentAttributeName = null;
        /**
         * A null class marks the open attribute as one to skip, so endTag stores nothing for it.
         */
        private String currentAttributeClass = null;
        
        /**
         * Turns an attribute's class name and text content into a value object.
         */
        private final Converter attrConverter = new Converter();
        private final Map<String, Object> networkAttributes;
        private final ObjectAttributes linkAttributes;
        private final ObjectAttributes nodeAttributes;
        
        /**
         * The three attribute stores are fetched from the network once, and all attribute puts
         * during parsing go to them.
         */
        NetworkXmlV2Reader(NetworkImpl network) {
            this.network = network;
            networkAttributes = network.getNetworkAttributes();
            nodeAttributes = network.getNodeAttributes();
            linkAttributes = network.getLinkAttributes();
        }

        public void startTag(String name, Attributes atts, Stack<String> context) {
            if (LINK.equals(name))
                startLink(atts);
            else if (NODE.equals(name)) 
                startNode(atts);
            else if (LINKS.equals(name)) 
                startLinks(atts);
            else if (ATTRIBUTE.equals(name)) {
                // An attribute tag without a "class" leaves this null, and its value is then
                // dropped when the tag ends.
                currentAttributeClass = atts.getValue("class");
                currentAttributeName = atts.getValue("name");
            }
        }
        
        public void endTag(String name, String content, Stack<String> context) {
            if (LINK.equals(name))
                currentLinkId = null;
            else if (NODE.equals(name))
                currentNodeId = null;
            else if (ATTRIBUTE.equals(name) && currentAttributeClass != null) {
                // The owner is chosen by priority: the open node first, then the open link, and
                // otherwise the network itself. For example, an attribute inside a link that sits
                // outside any node goes to linkAttributes.
                Object attr = attrConverter.convert(currentAttributeClass, content);
                if (currentNodeId != null)
                    nodeAttributes.putAttribute(currentNodeId, currentAttributeName, attr);
                else if (currentLinkId != null)
                    linkAttributes.putAttribute(currentLinkId, currentAttributeName, attr);
                else
                    networkAttributes.put(currentAttributeName, attr);
                
                // Cleared so that a following attribute tag lacking a class cannot reuse this name
                // and class.
                currentAttributeClass = null;
                currentAttributeName = null;
            }
        }

        private void startNode(Attributes atts) {
            NodeImpl node = new NodeImpl(
                    IdCache.get(atts.getValue("id")),
                            Double.parseDouble(atts.getValue("x")),
                            Double.parseDouble(atts.getValue("y")));
            
            // The string form of the id becomes the key for this node's attributes until its end
            // tag.
            currentNodeId = node.getId().toString();
            
            network.addNode(node);
            
            // z is optional and is not passed to the node. When it is present, it is stored as a
            // Float attribute named "z" in nodeAttributes.
            String zValue = atts.getValue("z");
            if (zValue != null) {
                float z = Float.parseFloat(zValue);
                nodeAttributes.putAttribute(currentNodeId, "z", z);
            }
        }

        /**
         * Unlike v1, only the lowercase "capperiod" spelling is read here.
         */
        private void startLinks(Attributes atts) {
            // The "links" tag may have a capacity period declaration,
            // and all link capacities should be multiplied with a factor
            // specified in it so that they are expressed per hour.
            String val = atts.getValue("capperiod");
            if (val != null) {
                double seconds = Time.parseTime(val);
                linkCapFactor = (float) (3600 / seconds);
            }
        }
        
        /**
         * Builds links with the same lookups, defaults and capacity scaling as the v1 handler.
         */
        private void startLink(Attributes atts) {
            Node fromNode = network.getNode(Id.create(atts.getValue("from")));
            Node toNode = network.getNode(Id.create(atts.getValue("to")));
            
            String freespeed = atts.getValue("freespeed");
            if (freespeed == null)
                freespeed = "0.0";
            String capacity = atts.getValue("capacity");
            if (capacity == null)
                capacity = "0";
            String permlanes = atts.getValue("permlanes");
            if (permlanes == null)
                permlanes = "0";
            String length = atts.getValue("length");
            if (length == null)
                length = "NaN";
            
            LinkImpl link = new LinkImpl(
                    IdCache.get(atts.getValue("id")),
                    fromNode, 
                    toNode,
                    StringCache.get(atts.getValue("modes")),
                    Double.parseDouble(freespeed),
                    Double.parseDouble(capacity) * linkCapFactor,
                    (int) Float.parseFloat(permlanes),
                    Double.parseDouble(length));
    
            // Recorded so that attribute elements nested in this link are stored under its id.
            currentLinkId = link.getId().toString();
            
            network.addLink(link);
        }
    }
}

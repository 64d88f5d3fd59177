/*
 * Writes a network in the v1 XML format: a "nodes" section with ids and coordinates, then a
 * "links" section with each link's ends, length, freespeed, capacity, modes and lanes. Every node
 * and link is written as a single self-contained element with no nested content. writeFile writes
 * everything, while writeSubsetToFile writes only the nodes and links found in the given sets.
 * Both methods open a new writer in the inherited field on each call, then write the elements in
 * the network's own iteration order. The links section always declares a one-hour capacity period,
 * so a reader's factor of 3600/3600 leaves the written capacities unchanged.
 */
package com.welrania.via.data.network;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;

import java.io.IOException;
import java.util.Set;

public class MatsimXmlV1NetworkWriter extends AbstractXmlWriter {
    /**
     * The network whose nodes and links are written. It is only read here, never modified.
     */
    private final Network network;

    public MatsimXmlV1NetworkWriter(Network network) {
        this.network = network;
    }

    public void writeFile(String filename) {
        try {
            // Each call replaces the inherited writer field, and all later write calls go through
            // it.
            writer = IOUtils.getBufferedWriter(filename);
            writeXmlHead();
            writeDoctype("network", "http://www.matsim.org/files/dtd/network_v1.dtd");
            writeStartTag("network", null);
            
            writeStartTag("nodes", null);
            for (Node node : network.getNodes()) {
                // The final true writes the node as a self-contained element, matching how the v2
                // writer closes these tags separately only when it passes false.
                writeStartTag("node", new XmlAttributes()
                    .add("id", node.getId().toString())
                    .add("x", node.getX())
                    .add("y", node.getY()),
                    true);
            }
            writeEndTag("nodes");
            
            // Declaring one hour means the capacities are written exactly as the links report
            // them, with no scaling.
            writeStartTag("links", new XmlAttributes().add("capperiod", "01:00:00"));
                for (Link link : network.getLinks()) {
                    writeStartTag("link", new XmlAttributes()
                        .add("id", link.getId().toString())
                        .add("from", link.getFromNode().getId().toString())
                        .add("to", link.getToNode().getId().toString())
                        .add("length", link.getLength())
                        .add("freespeed", link.getFreespeed()) 
                        .add("capacity", link.getCapacity())
                        .add("modes", link.getModes())
                        .add("permlanes", link.getNumberOfLanes()),
                        true);
                }
            writeEndTag("links");
            
        	writeEndTag("network");
        	
        	writer.close();
        } catch (IOException e) {
            // Wraps the checked IOException so that callers see the unchecked type that the reader
            // methods also declare.
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Iterates the whole network and keeps only the members found by contains, so output order
     * follows the network rather than the sets. A link is written when it is in links, whether or
     * not its end nodes are in nodes.
     */
    public void writeSubsetToFile(String filename, Set<Node> nodes, Set<Link> links) {
        try {
            writer = IOUtils.getBufferedWriter(filename);
            writeXmlHead();
            writeDoctype("network", "http://www.matsim.org/files/dtd/network_v1.dtd");
            writeStartTag("network", null);
            
            writeStartTag("nodes", null);
            for (Node node : network.getNodes()) {
                if (nodes.contains(node))
                    writeStartTag("node", new XmlAttributes()
                        .add("id", node.getId().toString())
                        .add("x", node.getX())
                        .add("y", node.getY()),
                        true);
            }
            writeEndTag("nodes");
            
            writeStartTag("links", new XmlAttributes().add("capperiod", "01:00:00"));
                for (Link link : network.getLinks()) {
                    if (links.contains(link))
                        writeStartTag("link", new XmlAttributes()
                            .add("id", link.getId().toString())
                            .add("from", link.getFromNode().getId().toString())
                            .add("to", link.getToNode().getId().toString())
                            .add("length", link.getLength())
                            .add("freespeed", link.getFreespeed()) 
                            .add("capacity", link.getCapacity())
                            .add("modes", link.getModes())
                            .add("permlanes", link.getNumberOfLanes()),
                            true);
                }
            writeEndTag("links");
            
            writeEndTag("network");
            
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

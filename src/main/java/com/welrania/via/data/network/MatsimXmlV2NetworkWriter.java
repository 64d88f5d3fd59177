/*
 * Writes a network in the v2 XML format, which can carry attributes at three levels: the network
 * as a whole, each node and each link. The constructor filters the given layer attributes down to
 * custom static ones, split into numeric and discrete lists. writeFile then writes, for each node
 * or link, the attributes stored in the network followed by the values of those custom attributes.
 * Values stored in the network are written with their class name through Converter, while custom
 * numeric values are written as Double and custom discrete values as String. writeSubsetToFile
 * instead writes a plain v1 file without any attributes.
 */
package com.welrania.via.data.network;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.network.linkattributes.IntegratedLinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.CapacityAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.FreespeedAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.LengthAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.LinkIdAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.NumberOfLanesAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.TransportModeAttribute;
import com.welrania.via.layers.network.nodeattributes.IntegratedNodeAttributeFactory;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NodeIdAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NumberOfInLinksAttribute;
import com.welrania.via.layers.network.nodeattributes.builtin.NumberOfOutLinksAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatsimXmlV2NetworkWriter extends AbstractXmlWriter {
	private final Network network;
	/**
	 * Custom static node attributes with String values, filled only by the constructor.
	 */
	private List<DiscreteAttribute> discreteNodeAttributes;
	/**
	 * Custom static node attributes with numeric values. A node skips any of them whose value is
	 * NaN.
	 */
	private List<NumericAttribute> numericNodeAttributes;

	/**
	 * Link counterpart of discreteNodeAttributes.
	 */
	private List<DiscreteAttribute> discreteLinkAttributes;
	/**
	 * Link counterpart of numericNodeAttributes.
	 */
	private List<NumericAttribute> numericLinkAttributes;
	
	public MatsimXmlV2NetworkWriter(Network network, Collection<NodeAttribute> nodeAttributes, Collection<LinkAttribute> linkAttributes) {
		this.network = network;

		// Keep only custom, static attributes; built-in and integrated ones are not written.

		this.discreteNodeAttributes = new ArrayList<DiscreteAttribute>();
		this.numericNodeAttributes = new ArrayList<NumericAttribute>();

		this.discreteLinkAttributes = new ArrayList<DiscreteAttribute>();
		this.numericLinkAttributes = new ArrayList<NumericAttribute>();

		// A null collection leaves both node lists empty, and the same holds for links further
		// down.
		if (nodeAttributes != null) {
			for (NodeAttribute attr : nodeAttributes) {
				// Id and in/out link counts are left out because they come straight from the node
				// and the network.
				boolean isBuiltinAttribute = attr instanceof NodeIdAttribute || attr instanceof NumberOfInLinksAttribute || attr instanceof NumberOfOutLinksAttribute;
				// Attributes made by the integrated factory are left out as well.
				boolean isIntegratedAttribute = attr.getFactory() instanceof IntegratedNodeAttributeFactory;
				// An attribute counts as static only when both its min and max time are NaN. If
				// either bound is a number, the attribute is skipped.
				boolean isStatic = Float.isNaN(attr.getMinTime()) && Float.isNaN(attr.getMaxTime());

				if (!isBuiltinAttribute && !isIntegratedAttribute && isStatic) {
					// The numeric test runs first, so an attribute that is both numeric and
					// discrete lands only in the numeric list. An attribute that is neither is
					// dropped.
					if (attr instanceof NumericAttribute)
						this.numericNodeAttributes.add((NumericAttribute) attr);
					else if (attr instanceof DiscreteAttribute)
						this.discreteNodeAttributes.add((DiscreteAttribute) attr);
				}
			}
		}
		
		if (linkAttributes != null) {
			for (LinkAttribute attr : linkAttributes) {
				// Each of these is written as an attribute of the link tag itself, so it is kept
				// out of the attributes block.
				boolean isBuiltinAttribute = attr instanceof TransportModeAttribute || attr instanceof LinkIdAttribute || attr instanceof LengthAttribute || attr instanceof CapacityAttribute || attr instanceof FreespeedAttribute || attr instanceof NumberOfLanesAttribute;
				boolean isIntegratedAttribute = attr.getFactory() instanceof IntegratedLinkAttributeFactory;
				
				// Is the attribute static? (No min or max time specified)
				boolean isStatic = Float.isNaN(attr.getMinTime()) && Float.isNaN(attr.getMaxTime());
				
				if (!isBuiltinAttribute && !isIntegratedAttribute && isStatic) {
					if (attr instanceof NumericAttribute)
						this.numericLinkAttributes.add((NumericAttribute) attr);
					else if (attr instanceof DiscreteAttribute)
						this.discreteLinkAttributes.add((DiscreteAttribute) attr);
				}
			}
		}
	}

	public void writeFile(String filename) {
		Converter converter = new Converter();
		// The choice is made once for all nodes. If any custom node attribute exists, or the
		// stored node attributes report a non-zero size, then every node gets an attributes block,
		// even an empty one.
		boolean writeNodeAttributes = !this.numericNodeAttributes.isEmpty() ||
										!this.discreteNodeAttributes.isEmpty() ||
										network.getNodeAttributes().size() > 0;
		boolean writeLinkAttributes = !this.numericLinkAttributes.isEmpty() ||
				!this.discreteLinkAttributes.isEmpty() ||
				network.getLinkAttributes().size() > 0;

		try {
			writer = IOUtils.getBufferedWriter(filename);
			writeXmlHead();
			writeDoctype("network", "http://www.matsim.org/files/dtd/network_v2.dtd");
			writeStartTag("network", null);

			// Network-level attributes go first, inside the network element, and only when at
			// least one exists.
			Map<String, Object> networkAttributes = network.getNetworkAttributes();
			if (!networkAttributes.isEmpty()) {
				writeStartTag("attributes", null);
				for (Map.Entry<String,Object> e : networkAttributes.entrySet()) {
					String name = e.getKey();
					Object val = e.getValue();
					// The class name is written alongside the value so that the reader's Converter
					// can rebuild a value of the same type.
					writeStartTag("attribute", new XmlAttributes().add("name", name).add("class", converter.className(val)), false);
					writeContent(converter.serialize(val), false);
					writeEndTag("attribute");
				}
				writeEndTag("attributes");
			}


			writeStartTag("nodes", null);
			for (Node node : network.getNodes()) {
				// The element is self-contained when no attributes follow. Otherwise it stays open
				// and is closed after its attributes block.
				writeStartTag("node", new XmlAttributes()
								.add("id", node.getId().toString())
								.add("x", node.getX())
								.add("y", node.getY()),
						!writeNodeAttributes);

				if (writeNodeAttributes) {
					writeStartTag("attributes", null);

					// Attributes stored in the network come first, including any "z" read from a
					// v2 file. They are keyed by the id's string form, the same key the reader
					// uses.
					for (Map.Entry<String,Object> e : network.getNodeAttributes().getAttributes(node.getId().toString()).entrySet()) {
						String name = e.getKey();
						Object val = e.getValue();
						writeStartTag("attribute", new XmlAttributes().add("name", name).add("class", converter.className(val)), false);
						writeContent(converter.serialize(val), false);
						writeEndTag("attribute");
					}

					for (NumericAttribute attr : this.numericNodeAttributes) {
						// Static attributes are sampled at time 0. A NaN result means the node has
						// no value, and nothing is written for it.
						double val = attr.getValue(node.getId(), 0.0f);
						if (!Double.isNaN(val)) {
							writeStartTag("attribute", new XmlAttributes()
											.add("name", attr.getName())
											.add("class", Double.class.getName()),
									false);
							writeContent(Double.toString(val), false);
							writeEndTag("attribute");
						}
					}
					for (DiscreteAttribute attr : this.discreteNodeAttributes) {
						// A null value means this node has no entry for the attribute, so no
						// element is written.
						String val = attr.getValue(node.getId(), 0.0f);
						if (val != null) {
							writeStartTag("attribute", new XmlAttributes()
											.add("name", attr.getName())
											.add("class", String.class.getName()),
									false);
							writeContent(val, false);
							writeEndTag("attribute");
						}
					}

					writeEndTag("attributes");
					// Closes the node element that was left open above.
					writeEndTag("node");
				}
			}
			writeEndTag("nodes");

			// Same one-hour capacity period as the v1 writer, so capacities are read back
			// unscaled.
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
						!writeLinkAttributes);

				// Link attributes follow the same scheme as node attributes: stored attributes
				// first, then custom numeric values with NaN skipped, then custom discrete values
				// with null skipped.
				if (writeLinkAttributes) {
					writeStartTag("attributes", null);

					// Write the stored link attributes...
					for (Map.Entry<String,Object> e : network.getLinkAttributes().getAttributes(link.getId().toString()).entrySet()) {
						String name = e.getKey();
						Object val = e.getValue();
						writeStartTag("attribute", new XmlAttributes().add("name", name).add("class", converter.className(val)), false);
						writeContent(converter.serialize(val), false);
						writeEndTag("attribute");
					}


					for (NumericAttribute attr : this.numericLinkAttributes) {
						double val = attr.getValue(link.getId(), 0.0f);
						if (!Double.isNaN(val)) {
							writeStartTag("attribute", new XmlAttributes()
									.add("name", attr.getName())
									.add("class", Double.class.getName()),
									false);
							writeContent(Double.toString(val), false);
							writeEndTag("attribute");
						}
					}
					for (DiscreteAttribute attr : this.discreteLinkAttributes) {
						String val = attr.getValue(link.getId(), 0.0f);
						if (val != null) {
							writeStartTag("attribute", new XmlAttributes()
											.add("name", attr.getName())
											.add("class", String.class.getName()),
									false);
							writeContent(val, false);
							writeEndTag("attribute");
						}
					}

					writeEndTag("attributes");
					// Closes the link element that was left open when writeLinkAttributes is true.
					writeEndTag("link");
				}
			}
			writeEndTag("links");

			writeEndTag("network");
			
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Nodes and links are written as self-contained elements, and no attributes blocks of any
	 * level appear, so stored and custom attributes are left out of the subset. Output order
	 * follows the network, not the sets.
	 */
	public void writeSubsetToFile(String filename, Set<Node> nodes, Set<Link> links) {
		// Write a MATSim XML network file (v1 format) with only the given nodes and links.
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

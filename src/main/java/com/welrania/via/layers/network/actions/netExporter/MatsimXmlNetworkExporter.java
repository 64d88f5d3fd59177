/*
 * Writes the network as MATSim XML: the whole network through the version 2 writer when no region
 * is set, otherwise only links inside the region plus their end nodes through the version 1
 * writer's subset method. configure must run before writeNetwork, and the progress listener goes
 * unused.
 */
package com.welrania.via.layers.network.actions.netExporter;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.MatsimXmlV1NetworkWriter;
import com.welrania.via.data.network.MatsimXmlV2NetworkWriter;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkUtils;

import java.awt.geom.Path2D;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class MatsimXmlNetworkExporter implements NetworkFileExporter {

	private String filename = null;
	private Path2D region = null;

	@Override
	public String getFileFormatDescription() {
		return "MATSim Network";
	}

	@Override
	public String[] getFileExtensions() {
		return new String[] {"xml.gz", "xml"};
	}

	@Override
	public void configure(String filename, Path2D region) {
		this.filename = filename;
		this.region = region;
	}

	@Override
	public void writeNetwork(Network network, ProgressListener progress) {
		if (this.region == null) {
			new MatsimXmlV2NetworkWriter(network, null, null).writeFile(this.filename);
		} else {
			// Nodes come only from kept links, so a node inside the region with no link inside it
			// is left out; the LinkedHashSet keeps links in network order.
			Set<Node> nodes = new HashSet<>();
			Set<Link> links = new LinkedHashSet<>();
			for (Link link : network.getLinks()) {
				if (NetworkUtils.linkInRegion(link, this.region)) {
					nodes.add(link.getFromNode());
					nodes.add(link.getToNode());
					links.add(link);
				}
			}
			new MatsimXmlV1NetworkWriter(network).writeSubsetToFile(this.filename, nodes, links);
		}
	}

}

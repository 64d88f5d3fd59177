/*
 * Builds a new dataset holding the layer's current network plus a second network, then registers
 * it with the model and loads it into the layer. Each side copies nodes first, then links, because
 * every link finds its end nodes in the new network by id. An empty prefix keeps ids; a non-empty
 * one is put in front of each node and link id's string. Only the second side checks node ids for
 * clashes, and only when its prefix is empty; a clash shows an error and stops before anything is
 * registered.
 */
package com.welrania.via.layers.network.actions.networkMerge;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.LinkImpl;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.NetworkDatasetImpl;
import com.welrania.via.data.network.NetworkImpl;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.network.NodeImpl;
import com.welrania.via.layers.network.NetworkLayerImpl;

import javax.swing.JOptionPane;

class NetworkMerger 
{
	public static void mergeNetworks(NetworkLayerImpl layer, String prefix1, Network network2, String prefix2)
	{
		// Named after the layer's dataset, e.g. "city" becomes "city_merged".
		NetworkDatasetImpl newNetworkDS = new NetworkDatasetImpl("");
		newNetworkDS.setName(layer.getNetworkDataset().getName() + "_merged");
		newNetworkDS.createEmptyNetwork();
		
		// Read only after createEmptyNetwork; the cast exposes addNode and addLink.
		NetworkImpl newNetwork = (NetworkImpl)newNetworkDS.getNetwork();
		
		if (prefix1.isEmpty())
		{
			for (Node node : layer.getNodes()) 
			{
				Node newNode = new NodeImpl(node.getId(), node.getX(), node.getY());
				newNetwork.addNode(newNode);
			}
			
			for (Link link : layer.getNetworkLayerData().getLinks()) 
			{
				// Ends are taken from newNetwork, so the copied link points at the copied nodes
				// rather than the layer's own.
				Node fromNode = newNetwork.getNode(link.getFromNode().getId());
				Node toNode = newNetwork.getNode(link.getToNode().getId());
				Link newLink = new LinkImpl(link.getId(), fromNode, toNode, link.getModes(), link.getFreespeed(), link.getCapacity(), link.getNumberOfLanes(), link.getLength());
				newNetwork.addLink(newLink);
			}
		}
		else
		{
			for (Node node : layer.getNodes()) 
			{
				// E.g. prefix "a_" and node id "17" give the id "a_17".
				Node newNode = new NodeImpl(IdCache.get(Id.create(prefix1 + node.getId().toString())), node.getX(), node.getY());
				newNetwork.addNode(newNode);
			}
			
			for (Link link : layer.getNetworkLayerData().getLinks()) 
			{
				// Rebuilds the same prefixed string as the node loop, so "17" is looked up as
				// "a_17".
				Node fromNode = newNetwork.getNode(Id.create(prefix1 + link.getFromNode().getId().toString()));
				Node toNode = newNetwork.getNode(Id.create(prefix1 + link.getToNode().getId().toString()));
				Link newLink = new LinkImpl(IdCache.get(Id.create(prefix1 + link.getId().toString())), fromNode, toNode, link.getModes(), link.getFreespeed(), link.getCapacity(), link.getNumberOfLanes(), link.getLength());
				newNetwork.addLink(newLink);
			}
		}
		
		if (prefix2.isEmpty())
		{
			for (Node node : network2.getNodes()) 
			{
				// Compares against ids already in newNetwork, i.e. the first side after prefix1
				// was applied.
				Node existingNode = newNetwork.getNode(node.getId());
				if (existingNode != null)
				{
					JOptionPane.showMessageDialog(null, "Both networks seem to contain nodes with the same Id.\r\nPlease provide a prefix for the merged network.", "Error merging networks", JOptionPane.ERROR_MESSAGE);
					// Returning here leaves the new dataset unregistered and the layer showing its
					// old network; the partly filled copy is simply dropped.
					return;
				}
				
				Node newNode = new NodeImpl(node.getId(), node.getX(), node.getY());
				newNetwork.addNode(newNode);
			}
			
			for (Link link : network2.getLinks()) 
			{
				Node fromNode = newNetwork.getNode(link.getFromNode().getId());
				Node toNode = newNetwork.getNode(link.getToNode().getId());
				Link newLink = new LinkImpl(link.getId(), fromNode, toNode, link.getModes(), link.getFreespeed(), link.getCapacity(), link.getNumberOfLanes(), link.getLength());
				newNetwork.addLink(newLink);
			}
		}
		else
		{
			for (Node node : network2.getNodes()) 
			{
				// This branch makes no clash check; a distinct prefix2 keeps these ids apart from
				// the first side's.
				Node newNode = new NodeImpl(IdCache.get(Id.create(prefix2 + node.getId().toString())), node.getX(), node.getY());
				newNetwork.addNode(newNode);
			}
			
			for (Link link : network2.getLinks()) 
			{
				Node fromNode = newNetwork.getNode(Id.create(prefix2 + link.getFromNode().getId().toString()));
				Node toNode = newNetwork.getNode(Id.create(prefix2 + link.getToNode().getId().toString()));
				Link newLink = new LinkImpl(IdCache.get(Id.create(prefix2 + link.getId().toString())), fromNode, toNode, link.getModes(), link.getFreespeed(), link.getCapacity(), link.getNumberOfLanes(), link.getLength());
				newNetwork.addLink(newLink);
			}
		}
		
		// Neither source network is changed; the layer is then switched to the new dataset.
		layer.getModel().addDataSource(newNetworkDS, false);
		layer.loadNetwork(newNetworkDS);
	}
}

/*
 * Builds a reduced copy of a layer's network holding only the links with at least one end inside
 * the current view, then registers it and loads it into the layer. perform maps the view's four
 * screen corners to model coordinates to form a polygon and asks the layer for links in the
 * visible rectangle's region. Each candidate link's end points are tested against the polygon.
 * Nodes are copied when a kept link first references them, so each end node is added once.
 */
package com.welrania.via.layers.network.actions.reduceNet;

import com.welrania.via.ViaModel;
import com.welrania.via.data.network.LinkImpl;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.network.NetworkDatasetImpl;
import com.welrania.via.data.network.NetworkImpl;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.network.NodeImpl;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.LinkVisitor;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerAction;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

public class NetworkCutterAction implements NetworkLayerAction
{
	private final ViaModel model;

	public NetworkCutterAction( ViaModel model )
	{
		this.model = model;
	}

	@Override
	public String getName()
	{
		return "Cut network to visible area";
	}

	@Override
	public void perform( NetworkLayer layer ) 
	{
		// Its bounds are only the region query for forEachLinkInRegion; the polygon makes the
		// final test.
		Rectangle2D visibleRect = model.getView().getVisibleRect();		
		
		int width = model.getView().getWidth();
		int height = model.getView().getHeight();

		// Each corner is converted from both screen coordinates, since screenToModelX and
		// screenToModelY take x and y.
		double x1 = model.getView().screenToModelX(0, 0);
		double x2 = model.getView().screenToModelX(width, 0);
		double x3 = model.getView().screenToModelX(width, height);
		double x4 = model.getView().screenToModelX(0, height);

		double y1 = model.getView().screenToModelY(0, 0);
		double y2 = model.getView().screenToModelY(width, 0);
		double y3 = model.getView().screenToModelY(width, height);
		double y4 = model.getView().screenToModelY(0, height);

		// The last lineTo returns to the first corner, closing the four-sided outline that
		// contains tests against.
		Path2D path = new Path2D.Double();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.lineTo(x4, y4);
		path.lineTo(x1, y1);
		
		NetworkLayerImpl layerImpl = (NetworkLayerImpl)layer;
		
		final Network network = layerImpl.getNetwork();
		
		NetworkDatasetImpl newNetworkDS = new NetworkDatasetImpl("");
		newNetworkDS.setName( layerImpl.getNetworkDataset().getName() + "_reduced");
		newNetworkDS.createEmptyNetwork();

		final NetworkImpl newNetwork = (NetworkImpl)newNetworkDS.getNetwork();

		layerImpl.forEachLinkInRegion(visibleRect.getMinX(), visibleRect.getMinY(), visibleRect.getMaxX(), visibleRect.getMaxY(), new LinkVisitor() 
		{
			@Override
			public void visit(Link link) {
				// Either end inside is enough, so a link crossing the view's edge is kept with its
				// outside node; a link whose ends both lie outside is dropped.
				if (path.contains(link.getFromX(), link.getFromY()) || path.contains(link.getToX(), link.getToY()))
				{
					// Looking in newNetwork first means a node shared by several kept links is
					// created once; coordinates come from the original network's node.
					Node fromNode = newNetwork.getNode(link.getFromNodeId());
					if (fromNode == null)
					{
						Node origNode = network.getNode(link.getFromNodeId());
						fromNode = new NodeImpl(link.getFromNodeId(), origNode.getX(), origNode.getY());
						newNetwork.addNode(fromNode);
					}
						
					Node toNode = newNetwork.getNode(link.getToNodeId());
					if (toNode == null)
					{
						Node origNode = network.getNode(link.getToNodeId());
						toNode = new NodeImpl(link.getToNodeId(), origNode.getX(), origNode.getY());
						newNetwork.addNode(toNode);
					}
						
					// Fully qualified because Link in this file names the layer's link type that
					// the visitor receives.
					com.welrania.via.data.network.Link newLink = new LinkImpl(link.getId(), fromNode, toNode, link.getModes(), link.getFreespeed(), link.getCapacity(), link.getNumberOfLanes(), link.getLength());
					
					newNetwork.addLink(newLink);
				}
			}
        });

		// Register the reduced dataset, then switch the layer to it; the original network stays as
		// it was.
		model.addDataSource(newNetworkDS, false);		
		layerImpl.loadNetwork(newNetworkDS);
	}
}

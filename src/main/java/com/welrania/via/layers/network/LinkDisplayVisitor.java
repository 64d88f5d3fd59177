/*
 * Shared base for link visitors: it holds the network data source and one reusable link object,
 * and resolves link attribute names through the layer's link attribute provider.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.areaquadtree.VisualIntAreaQuadTree;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;

/**
 *
 * Abstract class for all link drawers with shared initialization
 *
 */
abstract class LinkDisplayVisitor extends
	AbstractDisplayVisitor<LinkAttribute, SymbolPainter>
	implements VisualIntAreaQuadTree.Visitor
{

	final NetworkLayerData networkData;

	/**
	 * Single link instance that visit implementations load each index into, avoiding an allocation
	 * per link.
	 */
	final LinkImpl link = new LinkImpl(2, new float[4], null);

	public LinkDisplayVisitor(final ViaDrawer drawer,
							  final NetworkLayerImpl layer,
							  final float time)
	{
		super(drawer, layer, time);

		// DefaultNetworkLayerData is read through the object its getSafeCopy returns; other data
		// types are used as given.
		this.networkData =
				(layer.networkData instanceof DefaultNetworkLayerData ?
					((DefaultNetworkLayerData)layer.networkData).getSafeCopy() :
						layer.networkData);
	}

	@Override
	public LinkAttribute getAttributeByName(final String attributeName)
	{
		return ((NetworkLayerImpl)layer).displaySettingsData.
				getLinkAttributeProvider().getAttributeByName(attributeName);
	}
}

/*
 * Shared base for visitors walked over a quadtree of node indices. It keeps the layer's network
 * data and one reusable node that each visit loads into, and it resolves node attribute names
 * through the layer's display settings.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.quadtree.VisualIntQuadTree;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;

abstract class NodeDisplayVisitor extends AbstractDisplayVisitor<NodeAttribute, SymbolPainter>
   implements VisualIntQuadTree.Visitor {

   final NetworkLayerData networkData;
   /**
    * Overwritten on every load, so it holds only the node of the current visit.
    */
   final NodeImpl node = new NodeImpl(null, 0, 0);

   public NodeDisplayVisitor(ViaDrawer drawer, NetworkLayerImpl layer, float time) {
      super(drawer, layer, time);
      this.networkData = layer.networkData;
   }

   @Override
   public NodeAttribute getAttributeByName(String attributeName) {
      NetworkLayerImpl netLayer = (NetworkLayerImpl) layer;
      return netLayer.displaySettingsData.getNodeAttributeProvider().getAttributeByName(attributeName);
   }

}

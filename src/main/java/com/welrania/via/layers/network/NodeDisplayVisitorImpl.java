/*
 * Draws each visited node as a diamond through the drawer's graphics, using node coordinates
 * directly with no pixel transform or y flip. The constructor settles fixed defaults and attribute
 * mappings for size, colour and transparency once, and visit loads a node by index and applies
 * them. Unlike the cache drawer, the size factor here is divided by the zoom level and the size
 * stays a float.
 */
package com.welrania.via.layers.network;

import com.welrania.via.ViaDrawer;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

class NodeDisplayVisitorImpl extends NodeDisplayVisitor {

   private final float nodeSizeFactor;
   private final float defaultNodeSize;
   private final float defaultNodeTransparency;
   private final int defaultNodeColor;

   private final NodeAttribute colorAttribute;
   private final NodeAttribute transparencyAttribute;
   private final NodeAttribute sizeAttribute;

   private final DiscreteColorMapping discreteColorMapping;
   private final NumericColorMapping numericColorMapping;
   private final NumericFloatMapping numericSizeMapping;
   private final DiscreteFloatMapping discreteSizeMapping;
   private final NumericFloatMapping numericTransparencyMapping;
   private final DiscreteFloatMapping discreteTransparencyMapping;

   NodeDisplayVisitorImpl(ViaDrawer drawer, NetworkLayerImpl layer, float time) {
      super(drawer, layer, time);

      // Dividing by zoomLevel shrinks the factor as zoom grows: a factor of 2 at zoom level 4
      // gives 0.5.
      this.nodeSizeFactor = layer.displaySettingsData.nodeSizeFactor / zoomLevel;

      ColorGroup colorGroup = layer.displaySettingsData.nodeColorGroup;
      FloatGroup transparencyGroup = layer.displaySettingsData.nodeTransparencyGroup;
      FloatGroup sizeGroup = layer.displaySettingsData.nodeSizeGroup;

      this.defaultNodeColor = colorGroup.colorFixed;
      this.defaultNodeTransparency = transparencyGroup.floatFixed;
      this.defaultNodeSize = sizeGroup.floatFixed;

      ColorData<NodeAttribute> colorData = getColorGroupData(colorGroup);
      this.colorAttribute = colorData.attribute;
      this.discreteColorMapping = colorData.discreteColorMapping;
      this.numericColorMapping = colorData.numericColorMapping;

      FloatData<NodeAttribute> floatData = getFloatGroupData(transparencyGroup);
      this.transparencyAttribute = floatData.attribute;
      this.discreteTransparencyMapping = floatData.discreteFloatMapping;
      this.numericTransparencyMapping = floatData.numericFloatMapping;

      floatData = getFloatGroupData(sizeGroup);
      this.sizeAttribute = floatData.attribute;
      this.discreteSizeMapping = floatData.discreteFloatMapping;
      this.numericSizeMapping = floatData.numericFloatMapping;
   }

   @Override
   public void visit(int index) {
      networkData.loadNode(index, node);

      float size = defaultNodeSize;
      // Numeric mappings take precedence over discrete ones, and the fixed value is used when
      // neither is set. Each cast relies on the attribute being of the kind its mapping expects.
      if (numericSizeMapping != null) {
         size = numericSizeMapping.getValue(((NumericNodeAttribute) sizeAttribute).getValue(node, time));
      } else if (discreteSizeMapping != null) {
         size = discreteSizeMapping.getValue(((DiscreteNodeAttribute) sizeAttribute).getValue(node, time));
      }

      // Kept as a float, so fractional sizes such as 0.3 still draw, while zero or negative sizes
      // skip the node entirely.
      size *= nodeSizeFactor;
      if (size > 0) {
         // "size" is the distance from the center to each corner of the diamond.
         // Corners are top, right, bottom, left, and top again to close the shape.

         int c = defaultNodeColor;
         if (numericColorMapping != null) {
            c = numericColorMapping.getColor(((NumericNodeAttribute) colorAttribute).getValue(node, time));
         } else if (discreteColorMapping != null) {
            c = discreteColorMapping.getColor(((DiscreteNodeAttribute) colorAttribute).getValue(node, time));
         }

         float t = defaultNodeTransparency;
         if (numericTransparencyMapping != null) {
            t = numericTransparencyMapping.getValue(((NumericNodeAttribute) transparencyAttribute).getValue(node, time));
         } else if (discreteTransparencyMapping != null) {
            t = discreteTransparencyMapping.getValue(((DiscreteNodeAttribute) transparencyAttribute).getValue(node, time));
         }

         // Transparency is merged into the colour value before it becomes the fill.
         c = ColorUtils.applyTransparency(c, t);
         drawer.getPGraphics().fill(c);

         // Example: a node at (10,20) with size 3 gives vertices (10,23), (13,20), (10,17), (7,20)
         // and back to (10,23); the repeated first vertex closes the outline.
         float x = (float) node.getX();
         float y = (float) node.getY();

         p.beginShape();
         p.vertex(x, y + size);
         p.vertex(x + size, y);
         p.vertex(x, y - size);
         p.vertex(x - size, y);
         p.vertex(x, y + size);
         p.endShape();
      }
   }
}

/*
 * Draws each visited node as a filled diamond onto a Graphics2D, mapping node coordinates to
 * pixels through a given transform and flipping y against the image height. Once per drawing pass,
 * the constructor reads the fixed defaults and any attribute-driven mappings for size, colour and
 * transparency from the layer's display settings. visit then loads one node by index into the
 * shared node instance and applies those mappings to it.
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

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Draws nodes onto a {@link Graphics2D}.
 */
class NodeCacheDrawer extends NodeDisplayVisitor {
   private final Graphics2D g2;
   private final AffineTransform t;
   /**
    * Scratch buffer reused for every node, so transforming a point allocates nothing per visit.
    */
   private final double[] coords = new double[2];
   private final int height;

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

   /**
    * height is the pixel height of the target; it flips y, because Graphics2D rows grow downward.
    */
   NodeCacheDrawer(ViaDrawer drawer, Graphics2D g2, NetworkLayerImpl layer, AffineTransform t, int height, float time) {
      super(drawer, layer, time);
      this.g2 = g2;
      this.t = t;
      this.height = height;

      this.nodeSizeFactor = layer.displaySettingsData.nodeSizeFactor;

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

      float s = defaultNodeSize;
      // A numeric mapping takes precedence over a discrete one, and the fixed size applies when
      // both are null. Each cast relies on the configured attribute matching the mapping's kind.
      if (numericSizeMapping != null) {
         s = numericSizeMapping.getValue(((NumericNodeAttribute) sizeAttribute).getValue(node, time));
      } else if (discreteSizeMapping != null) {
         s = discreteSizeMapping.getValue(((DiscreteNodeAttribute) sizeAttribute).getValue(node, time));
      }
      // Truncating to int drops sub-pixel nodes: a size of 0.4 with factor 2 gives 0, so nothing
      // is drawn.
      int size = (int) (s * nodeSizeFactor);
      if (size > 0) {
         // "size" is the distance from the center to each corner of the diamond.
         // Corners are top, right, bottom, left, and top again to close the shape.

         int c = defaultNodeColor;
         if (numericColorMapping != null) {
            c = numericColorMapping.getColor(((NumericNodeAttribute) colorAttribute).getValue(node, time));
         } else if (discreteColorMapping != null) {
            c = discreteColorMapping.getColor(((DiscreteNodeAttribute) colorAttribute).getValue(node, time));
         }

         // This local shadows the transform field, which is why the transform below is reached
         // through this.t.
         float t = defaultNodeTransparency;
         if (numericTransparencyMapping != null) {
            t = numericTransparencyMapping.getValue(((NumericNodeAttribute) transparencyAttribute).getValue(node, time));
         } else if (discreteTransparencyMapping != null) {
            t = discreteTransparencyMapping.getValue(((DiscreteNodeAttribute) transparencyAttribute).getValue(node, time));
         }

         // Transparency is merged into the int colour before it is turned into an AWT Color.
         c = ColorUtils.applyTransparency(c, t);
         g2.setColor(ColorUtils.int2color(c));

         // Determine the correct pixel location for the node. Use double and not a float for this.
         coords[0] = node.getX();
         coords[1] = node.getY();

         // Translate to the correct pixel field location;
         this.t.transform(coords, 0, coords, 0, 1);

         int x = (int) coords[0];
         int y = (int) coords[1];
         int[] xPoints = new int[] {x, x + size, x, x - size, x};
         // Example: with height 100, a node mapped to pixel (10,20) and size 3, x is
         // {10,13,10,7,10} and y is {77,80,83,80,77}, so the top corner lands on the smaller row.
         int[] yPoints = new int[] {height - (y + size), height - y, height - (y - size), height - y, height - (y + size)};
         g2.fillPolygon(xPoints, yPoints, 5);
      }
   }
}

/*
 * Draws each transit stop as a filled ellipse at a given time and then hands it to a label
 * visitor. The constructor resolves the stop color, transparency and size groups into fixed
 * defaults plus an optional attribute with a numeric or discrete mapping. It also builds the label
 * visitor with the same drawer, layer, transformation and time. Each visit chooses the fill color,
 * applies transparency, scales the size by the layer's displayed size and reprojects the stop's
 * coordinates when a transformation is set. It then draws the ellipse and the label.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitStopAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

class TransitStopDisplayVisitor extends StopDisplayVisitor<SymbolPainter> {
  private final TransitStopLabelDisplayVisitor labelDisplayVisitor;

  private final float displayedSize;

  private final float defaultStopSize;
  private final double defaultStopTransparency;
  private final int defaultStopColor;
  private final Attribute colorAttribute;
  private final Attribute transparencyAttribute;
  private final Attribute sizeAttribute;

  private final DiscreteColorMapping discreteColorMapping;

  private final NumericColorMapping numericColorMapping;

  private final NumericFloatMapping numericSizeMapping;

  private final DiscreteFloatMapping discreteSizeMapping;

  private final NumericFloatMapping numericTransparencyMapping;

  private final DiscreteFloatMapping discreteTransparencyMapping;

  TransitStopDisplayVisitor(
      final ViaDrawer drawer,
      final TransitScheduleLayer layer,
      final CoordinateTransformation ct,
      final float time) {
    super(drawer, layer, ct, time);

    // Layer-wide scale factor taken from the global size, scale factor and absolute-size settings;
    // every per-stop size is multiplied by it.
    this.displayedSize =
        layer.getDisplayedSize(
            drawer,
            layer.getDisplaySettingsData().stopGlobalSize,
            layer.getDisplaySettingsData().stopSizeScaleFactor,
            layer.getDisplaySettingsData().stopAbsoluteSize);

    final ColorGroup colorGroup = layer.displaySettingsData.stopColorGroup;
    final FloatGroup transparencyGroup = layer.displaySettingsData.stopTransparencyGroup;
    final FloatGroup sizeGroup = layer.displaySettingsData.stopSizeGroup;

    this.defaultStopColor = colorGroup.colorFixed;
    this.defaultStopTransparency = transparencyGroup.floatFixed;
    this.defaultStopSize = sizeGroup.floatFixed;

    final AbstractDisplayVisitor.ColorData<Attribute> colorData = getColorGroupData(colorGroup);
    this.colorAttribute = colorData.attribute;
    this.discreteColorMapping = colorData.discreteColorMapping;
    this.numericColorMapping = colorData.numericColorMapping;

    AbstractDisplayVisitor.FloatData<Attribute> floatData = getFloatGroupData(transparencyGroup);
    this.transparencyAttribute = floatData.attribute;
    this.discreteTransparencyMapping = floatData.discreteFloatMapping;
    this.numericTransparencyMapping = floatData.numericFloatMapping;

    // The same local holder is reused for the size group after its transparency fields have been
    // copied out.
    floatData = getFloatGroupData(sizeGroup);
    this.sizeAttribute = floatData.attribute;
    this.discreteSizeMapping = floatData.discreteFloatMapping;
    this.numericSizeMapping = floatData.numericFloatMapping;

    labelDisplayVisitor = new TransitStopLabelDisplayVisitor(drawer, layer, ct, time);
  }

  @Override
  public void visit(final TransitStopFacility stop) {
    // A numeric color mapping takes precedence over a discrete one, and with neither the fixed
    // stop color stays.
    int c = this.defaultStopColor;
    if (this.numericColorMapping != null) {
      c =
          this.numericColorMapping.getColor(
              ((NumericTransitStopAttribute) this.colorAttribute).getValue(stop, this.time));
    } else if (this.discreteColorMapping != null) {
      c =
          this.discreteColorMapping.getColor(
              ((DiscreteTransitStopAttribute) this.colorAttribute).getValue(stop, this.time));
    }

    // Transparency is applied in all three branches, using the fixed transparency when no mapping
    // exists.
    if (this.numericTransparencyMapping != null) {
      final float t =
          this.numericTransparencyMapping.getValue(
              ((NumericTransitStopAttribute) this.transparencyAttribute)
                  .getValue(stop, this.time));
      c = ColorUtils.applyTransparency(c, t);
    } else if (this.discreteTransparencyMapping != null) {
      final float t =
          this.discreteTransparencyMapping.getValue(
              ((DiscreteTransitStopAttribute) this.transparencyAttribute)
                  .getValue(stop, this.time));
      c = ColorUtils.applyTransparency(c, t);
    } else {
      c = ColorUtils.applyTransparency(c, (float) this.defaultStopTransparency);
    }

    // The fill is set on the drawer's graphics object before the ellipse is drawn with p.
    drawer.getPGraphics().fill(c);

    float size = defaultStopSize;

    // The branch is chosen by the size attribute's runtime type rather than by which mapping is
    // set; otherwise the fixed default size stays.
    if (sizeAttribute instanceof NumericTransitStopAttribute) {
      size =
          this.numericSizeMapping.getValue(
              ((NumericTransitStopAttribute) this.sizeAttribute).getValue(stop, this.time));
    } else if (sizeAttribute instanceof DiscreteTransitStopAttribute) {
      size =
          this.discreteSizeMapping.getValue(
              ((DiscreteTransitStopAttribute) this.sizeAttribute).getValue(stop, this.time));
    }
    // For example, a fixed size of 3 and displayedSize 4 give an ellipse 12 units across.
    size *= displayedSize;

    float x = (float) stop.getCoord().getX();
    float y = (float) stop.getCoord().getY();

    // Reprojection happens only when a transformation is set, and the result is read back from the
    // shared coordinate field.
    if (this.ct != null) {
      this.ct.reproject(x, y, this.coordinate);
      x = (float) this.coordinate.x;
      y = (float) this.coordinate.y;
    }

    // Width and height are equal, so each stop is drawn as a circle of diameter size.
    p.ellipse(x, y, size, size);
    // The label is drawn after the symbol, so it paints over it, and it receives the same size the
    // circle was drawn with.
    labelDisplayVisitor.visit(stop, size);
  }
}

/*
 * Draws a text label for each stop area at a given time. The text comes from a label provider, and
 * the color and transparency come either from fixed settings or from attribute mappings. The
 * constructor reads the layer's display settings once and resolves each color and transparency
 * group into an attribute with a numeric or discrete mapping. It also builds the font and sets
 * text and rect modes on the graphics object p. Each visit computes the label's position and final
 * color, then draws an optional background rectangle and the text inside a pushed transform that
 * is popped at the end.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

class TransitAreaLabelDisplayVisitor extends AreaDisplayVisitor<LabelPosition> {
  private final TransitScheduleDisplaySettingsData displaySettingsData;

  private final TransitLabelProvider stopLabelProvider;

  private final Attribute stopLabelColorAttribute;
  private final Attribute stopLabelTransparencyAttribute;

  private final DiscreteColorMapping discreteColorMapping;

  private final NumericColorMapping numericColorMapping;

  private final NumericFloatMapping numericTransparencyMapping;

  private final DiscreteFloatMapping discreteTransparencyMapping;
  private final int defaultStopLabelColor;
  private final double defaultStopLabelTransparency;
  private final float defaultStopLabelFontSize;
  private final String defaultStopLabelFont;

  private final PFont font;
  private final float fontHeight;
  private final float fontSpacer;
  private final boolean hasBackground;
  private final int backgroundColor;

  TransitAreaLabelDisplayVisitor(
      final ViaDrawer drawer,
      final TransitScheduleLayer layer,
      final CoordinateTransformation ct,
      final float time) {
    super(drawer, layer, ct, time);

    this.displaySettingsData = layer.displaySettingsData;
    final ColorGroup colorGroup = layer.displaySettingsData.stopLabelColorGroup;
    final FloatGroup transparencyGroup = layer.displaySettingsData.stopLabelTransparencyGroup;
    final FontGroup fontGroup = layer.displaySettingsData.stopLabelFontGroup;

    this.defaultStopLabelColor = colorGroup.colorFixed;
    this.defaultStopLabelTransparency = transparencyGroup.floatFixed;
    this.defaultStopLabelFont = fontGroup.fontName;
    this.defaultStopLabelFontSize = fontGroup.fontSize;

    // The provider gets the label text group, the layer's stop attributes and two readers. One
    // reads the attribute as a numeric area attribute and the other as a discrete area attribute,
    // each returning that attribute's value for an area at time t.
    this.stopLabelProvider =
        new TransitLabelProvider<StopArea>(
            layer.displaySettingsData.stopLabelTextGroup, layer.stopAttributes(),
            (attribute, area, t) -> ((NumericTransitAreaAttribute) attribute).getValue(area, t),
            (attribute, area, t) -> ((DiscreteTransitAreaAttribute) attribute).getValue(area, t));

    final AbstractDisplayVisitor.ColorData<Attribute> colorData = getColorGroupData(colorGroup);
    this.stopLabelColorAttribute = colorData.attribute;
    this.discreteColorMapping = colorData.discreteColorMapping;
    this.numericColorMapping = colorData.numericColorMapping;

    // A background is drawn only when the background color group's type is FIXED; with any other
    // type hasBackground is false and backgroundColor is never used.
    this.hasBackground =
        layer.displaySettingsData.stopLabelBackgroundColorGroup.type
            == SelectorGroup.PropertyType.FIXED;
    this.backgroundColor = layer.displaySettingsData.stopLabelBackgroundColorGroup.colorFixed;

    final AbstractDisplayVisitor.FloatData<Attribute> floatData =
        getFloatGroupData(transparencyGroup);
    this.stopLabelTransparencyAttribute = floatData.attribute;
    this.discreteTransparencyMapping = floatData.discreteFloatMapping;
    this.numericTransparencyMapping = floatData.numericFloatMapping;

    final float fontSize = this.defaultStopLabelFontSize;
    String fontName = this.defaultStopLabelFont;
    // With no configured font name, the painter's preferred font is used. Either name is then
    // passed through getBestFontMatch before the font is created.
    if (fontName == null) {
      fontName = drawer.getPainter().getPreferences().getFontname();
    }
    fontName = FontUtils.getBestFontMatch(fontName);

    this.font = drawer.getPainter().createFont(fontName, fontSize);

    // Sizes are divided by zoomLevel, so they shrink in drawing units as the zoom grows. For
    // example, ascent 0.8, font size 12 and zoomLevel 2 give fontHeight 0.8 * 12 / 2 = 4.8 and
    // fontSpacer 1.
    this.fontHeight = font.ascent() * font.getSize() / this.zoomLevel;
    this.fontSpacer = 2.f / this.zoomLevel;
    // This graphics state is set once here, and every visit relies on it. CENTER alignment centres
    // the text on x 0, which matches the background rect's left edge at -rectWidth / 2.
    this.p.textFont(font);
    this.p.textSize(fontSize / this.zoomLevel);
    this.p.textAlign(PConstants.CENTER);
    this.p.strokeWeight(2.f / this.zoomLevel);
    this.p.rectMode(PApplet.CORNER);
    this.p.noStroke();
  }

  @Override
  public void visit(final StopArea area) {
    if (area == null) return;
    // Visits that come without a symbol size use 0, so the label sits only fontHeight + fontSpacer
    // away from the anchor.
    this.visit(area, 0.f);
  }

  void visit(final StopArea area, final float facilitySize) {
    // Nothing is drawn when stop labels are switched off or when the provider yields no text for
    // this area at this time.
    if (!this.displaySettingsData.showStopLabels) {
      return;
    }

    final String value = this.stopLabelProvider.get(area, this.time);

    if (value == null) {
      return;
    }

    float x = (float) area.getX();
    float y = (float) area.getY();

    // Reprojection happens only when a transformation is set; the shared coordinate field receives
    // the result and is read back at once.
    if (this.ct != null) {
      this.ct.reproject(x, y, this.coordinate);
      x = (float) this.coordinate.x;
      y = (float) this.coordinate.y;
    }

    int c = this.defaultStopLabelColor;

    // A numeric color mapping takes precedence over a discrete one, and with neither the fixed
    // label color stays.
    if (this.numericColorMapping != null) {
      c =
          this.numericColorMapping.getColor(
              ((NumericTransitAreaAttribute) this.stopLabelColorAttribute)
                  .getValue(area, this.time));
      this.p.stroke(c);
    } else if (this.discreteColorMapping != null) {
      c =
          this.discreteColorMapping.getColor(
              ((DiscreteTransitAreaAttribute) this.stopLabelColorAttribute)
                  .getValue(area, this.time));
    }

    // Transparency is applied after the color is chosen, in all three branches. The fixed
    // transparency is used when no transparency mapping exists.
    if (this.numericTransparencyMapping != null) {
      final float t =
          this.numericTransparencyMapping.getValue(
              ((NumericTransitAreaAttribute) this.stopLabelTransparencyAttribute)
                  .getValue(area, this.time));
      c = ColorUtils.applyTransparency(c, t);
    } else if (this.discreteTransparencyMapping != null) {
      final float t =
          this.discreteTransparencyMapping.getValue(
              ((DiscreteTransitAreaAttribute) this.stopLabelTransparencyAttribute)
                  .getValue(area, this.time));
      c = ColorUtils.applyTransparency(c, t);
    } else {
      c = ColorUtils.applyTransparency(c, (float) this.defaultStopLabelTransparency);
    }

    // With fontHeight 4.8, fontSpacer 1 and facilitySize 0, the offset is 5.8. A larger
    // facilitySize moves the label further from the anchor.
    final float offset = this.fontHeight + this.fontSpacer + facilitySize;
    this.p.pushMatrix();
    // Flipping y and translating to (x, -y) puts the origin at the anchor in a frame whose y runs
    // opposite to the original one. The text is drawn at +offset in this frame, which is -offset
    // along the original y axis.
    this.p.scale(1.f, -1.f);
    this.p.translate(x, -y);
    if (this.hasBackground) {
      this.p.noStroke();
      this.p.fill(this.backgroundColor);
      final float textWidth = this.p.textWidth(value);
      final float rectWidth = textWidth + 4.f / this.zoomLevel;
      final float rectHeight = this.fontHeight + 6.f / this.zoomLevel;
      // Continuing the example with zoomLevel 2, rectHeight is 4.8 + 3 = 7.8. The top is 5.8 - 4.8
      // / 2.4 - 3.9 = -0.1, so the box spans the text baseline area around the offset.
      this.p.rect(
          -rectWidth / 2.f,
          offset - this.fontHeight / 2.4f - rectHeight / 2.f,
          rectWidth,
          rectHeight);
    }
    this.p.stroke(c);
    this.p.fill(c);
    this.p.text(value, 0.f, offset);
    // Popping restores the transform, so the next visit starts from the unflipped, untranslated
    // frame.
    this.p.popMatrix();
  }
}

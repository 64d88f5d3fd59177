/*
 * Draws a chart for each transit stop at a given time and then hands the stop to a label visitor.
 * The constructor resolves each chart setting into a fixed default plus an optional attribute with
 * a numeric or discrete mapping. These settings are the chart painter, the series colors,
 * transparency, size and rotation. It also builds parallel arrays of the selected value attributes
 * and their colors. Each visit computes the per-stop colors, angle, size, painter and baseline
 * color through the get methods. It reads one value per color attribute and passes everything,
 * with the layer's chart range, to the chosen painter. The label is drawn last.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitStopAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitStopAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.Map;
import java.util.stream.Collectors;

import processing.core.PApplet;

public class TransitStopChartDisplayVisitor extends StopDisplayVisitor<ChartPainter> {

  private final TransitScheduleDisplaySettingsData displaySettingsData;

  /**
   * Labels are drawn by a separate visitor built with the same drawer, layer, transformation and
   * time, so they use the same position and time.
   */
  private final TransitStopLabelDisplayVisitor labelDisplayVisitor;

  /**
   * Scale factor derived from the layer's global size, scale factor and absolute-size settings;
   * getSize multiplies every per-stop size by it.
   */
  private final float displayedSize;

  private final ChartPainter defaultPainter;
  private final float defaultTransparency;
  private final float defaultSize;
  private final float defaultRotation;
  private final int defaultBaselineColor;
  private final Attribute optionAttribute;
  private final Attribute[] colorAttributes;
  private final Attribute transparencyAttribute;
  private final Attribute sizeAttribute;
  private final Attribute rotationAttribute;
  private final DiscreteOptionMapping<ChartPainter> discreteOptionMapping;
  private final NumericOptionMapping<ChartPainter> numericOptionMapping;
  private final int[] colors;

  private final NumericFloatMapping numericTransparencyMapping;

  private final DiscreteFloatMapping discreteTransparencyMapping;

  private final NumericFloatMapping numericSizeMapping;

  private final DiscreteFloatMapping discreteSizeMapping;

  private final NumericFloatMapping numericRotationMapping;

  private final DiscreteFloatMapping discreteRotationMapping;

  public TransitStopChartDisplayVisitor(
      final ViaDrawer drawer,
      final TransitScheduleLayer layer,
      final CoordinateTransformation ct,
      final float time) {
    super(drawer, layer, ct, time);

    this.displaySettingsData = layer.getDisplaySettingsData();

    this.labelDisplayVisitor = new TransitStopLabelDisplayVisitor(drawer, layer, ct, time);

    this.displayedSize =
        layer.getDisplayedSize(
            drawer,
            displaySettingsData.stopGlobalSize,
            displaySettingsData.stopSizeScaleFactor,
            displaySettingsData.stopAbsoluteSize);

    final OptionGroup<ChartPainter> optionGroup = displaySettingsData.chartOptionGroup;
    final AttributesGroup colorGroup = displaySettingsData.chartColorGroup;
    final FloatGroup transparencyGroup = displaySettingsData.chartTransparencyGroup;
    final FloatGroup sizeGroup = displaySettingsData.chartSizeGroup;
    final FloatGroup rotationGroup = displaySettingsData.chartRotationGroup;

    this.defaultPainter = optionGroup.optionFixed.get();
    this.defaultTransparency = transparencyGroup.floatFixed;
    this.defaultSize = sizeGroup.floatFixed;
    this.defaultRotation = rotationGroup.floatFixed;
    // Fixed baseline color constant. Only its transparency changes per stop, in getBaselineColor.
    this.defaultBaselineColor = 0xDDCCCCCC;

    final AbstractDisplayVisitor.OptionData<Attribute, ChartPainter> optionData =
        getOptionGroupData(optionGroup);
    this.optionAttribute = optionData.attribute;
    this.discreteOptionMapping = optionData.discreteOptionMapping;
    this.numericOptionMapping = optionData.numericOptionMapping;

    // Index of the layer's stop attributes by UUID, used to turn the selected color settings into
    // attributes. Collectors.toMap throws IllegalStateException if two attributes share a UUID.
    final Map<String, Attribute> map =
        layer.stopAttributes().getAttributes().stream()
            .collect(Collectors.toMap(a -> a.getUUID(), a -> a));

    // Selected settings whose UUID is not found are dropped here and in the colors array
    // below, so the two arrays stay the same length.
    this.colorAttributes =
        colorGroup.attributeSettings.stream()
            .filter(e -> e.isSelected)
            .map(e -> map.get(e.uuid))
            .filter(e -> e != null)
            .toArray(Attribute[]::new);

    // Both streams keep the order of attributeSettings. So colors[i] belongs to
    // colorAttributes[i], and in visit also to values[i].
    this.colors =
        colorGroup.attributeSettings.stream()
            .filter(e -> e.isSelected)
            .filter(e -> map.containsKey(e.uuid))
            .mapToInt(e -> e.color)
            .toArray();

    final AbstractDisplayVisitor.FloatData<Attribute> transparencyData =
        getFloatGroupData(transparencyGroup);
    this.transparencyAttribute = transparencyData.attribute;
    this.discreteTransparencyMapping = transparencyData.discreteFloatMapping;
    this.numericTransparencyMapping = transparencyData.numericFloatMapping;

    final AbstractDisplayVisitor.FloatData<Attribute> sizeData = getFloatGroupData(sizeGroup);
    this.sizeAttribute = sizeData.attribute;
    this.discreteSizeMapping = sizeData.discreteFloatMapping;
    this.numericSizeMapping = sizeData.numericFloatMapping;

    final AbstractDisplayVisitor.FloatData<Attribute> rotationData =
        getFloatGroupData(rotationGroup);
    this.rotationAttribute = rotationData.attribute;
    this.discreteRotationMapping = rotationData.discreteFloatMapping;
    this.numericRotationMapping = rotationData.numericFloatMapping;

    this.p.rectMode(PApplet.CORNER);
  }

  @Override
  public void visit(TransitStopFacility stop) {
    if (stop == null) return;

    // All per-stop properties are evaluated at this visitor's time before drawing.
    final int[] colors = getColors(stop);
    final float angle = getAngle(stop);
    final float size = getSize(stop);
    final ChartPainter painter = getChartPainter(stop);
    final int baselineColor = getBaselineColor(stop);
    final int length = colorAttributes.length;

    // One value per selected color attribute, read as a numeric stop attribute. With no selected
    // attributes both values and colors are empty.
    double[] values = new double[length];
    for (int i = 0; i < length; i++)
      values[i] = ((NumericTransitStopAttribute) colorAttributes[i]).getValue(stop, time);

    final ChartRange chartRange = displaySettingsData.getChartRange();

    // The chart is drawn at the stop's raw coordinates. The fixed false argument and the chart
    // range from the display settings are passed through to the painter unchanged.
    painter.displayChart(
        drawer,
        (float) stop.getCoord().getX(),
        (float) stop.getCoord().getY(),
        size,
        colors,
        values,
        false,
        angle,
        baselineColor,
        chartRange);
    // The computed chart size is passed on, so the label is placed relative to the same size the
    // chart was drawn with.
    labelDisplayVisitor.visit(stop, size);
  }

  /**
   * Returns a new array, so the colors field is never modified. The same transparency is applied
   * to every color: the numeric mapping first, otherwise the discrete one, otherwise
   * defaultTransparency.
   */
  int[] getColors(TransitStopFacility stop) {
    final int[] colorsWithTransparency = new int[colors.length];
    for (int i = 0; i < colors.length; i++) {
      int color = colors[i];
      if (numericTransparencyMapping != null) {
        final float transparency =
            numericTransparencyMapping.getValue(
                ((NumericTransitStopAttribute) transparencyAttribute).getValue(stop, time));
        color = ColorUtils.applyTransparency(color, transparency);

      } else if (discreteTransparencyMapping != null) {
        final float transparency =
            discreteTransparencyMapping.getValue(
                ((DiscreteTransitStopAttribute) transparencyAttribute).getValue(stop, time));
        color = ColorUtils.applyTransparency(color, transparency);

      } else {
        color = ColorUtils.applyTransparency(color, defaultTransparency);
      }
      colorsWithTransparency[i] = color;
    }
    return colorsWithTransparency;
  }

  /**
   * The branch is chosen by the size attribute's runtime type, not by which mapping is set. With
   * neither type the fixed default size is used.
   */
  float getSize(TransitStopFacility stop) {
    float size = defaultSize;

    if (sizeAttribute instanceof NumericAttribute) {
      size =
          numericSizeMapping.getValue(
              ((NumericTransitStopAttribute) sizeAttribute).getValue(stop, time));
    } else if (sizeAttribute instanceof DiscreteAttribute) {
      size =
          discreteSizeMapping.getValue(
              ((DiscreteTransitStopAttribute) sizeAttribute).getValue(stop, time));
    }
    // For example, a mapped size of 2 and displayedSize 5 give a chart size of 10.
    size *= displayedSize;
    return size;
  }

  /**
   * A mapped or fixed rotation is passed through transformAngle, so the painter receives radians
   * with the configured direction and orientation applied.
   */
  float getAngle(TransitStopFacility stop) {
    float angle = defaultRotation;
    if (numericRotationMapping != null) {
      angle =
          numericRotationMapping.getValue(
              ((NumericTransitStopAttribute) rotationAttribute).getValue(stop, time));
    } else if (discreteRotationMapping != null) {
      angle =
          discreteRotationMapping.getValue(
              ((DiscreteTransitStopAttribute) rotationAttribute).getValue(stop, time));
    }
    angle = transformAngle(angle);
    return angle;
  }

  /**
   * When a mapping returns no option for this stop's value, the default painter is kept.
   */
  ChartPainter getChartPainter(TransitStopFacility stop) {
    ChartPainter painter = defaultPainter;
    if (numericOptionMapping != null) {
      final Option<ChartPainter> option =
          numericOptionMapping.getValue(
              ((NumericTransitStopAttribute) optionAttribute).getValue(stop, time));
      if (option != null) painter = option.get();
    } else if (discreteOptionMapping != null) {
      final Option<ChartPainter> option =
          discreteOptionMapping.getValue(
              ((DiscreteTransitStopAttribute) optionAttribute).getValue(stop, time));
      if (option != null) painter = option.get();
    }
    return painter;
  }

  /**
   * Uses the same transparency choice as getColors, so the baseline fades together with the chart
   * series.
   */
  int getBaselineColor(TransitStopFacility stop) {
    int color = defaultBaselineColor;
    if (numericTransparencyMapping != null) {
      final float transparency =
          numericTransparencyMapping.getValue(
              ((NumericTransitStopAttribute) transparencyAttribute).getValue(stop, time));
      color = ColorUtils.applyTransparency(color, transparency);

    } else if (discreteTransparencyMapping != null) {
      final float transparency =
          discreteTransparencyMapping.getValue(
              ((DiscreteTransitStopAttribute) transparencyAttribute).getValue(stop, time));
      color = ColorUtils.applyTransparency(color, transparency);

    } else {
      color = ColorUtils.applyTransparency(color, defaultTransparency);
    }
    return color;
  }

  /** Converts the configured rotation into radians, normalized to the range (-PI, PI). */
  private float transformAngle(float rotation) {
    // Degree values are converted first, so the later steps work in radians. For example, 270
    // becomes 3 * PI / 2.
    if (displaySettingsData.chartRotationSettings.angleType
        == TransitScheduleDisplaySettingsData.AngleType.DEGREE) {
      rotation *= Math.PI / 180.0;
    }
    // NaN and infinite angles, for example from a mapping, become 0 before any other step, so the
    // wrapping loops below always end.
    if (Double.isNaN(rotation)) {
      rotation = 0f;
    }
    if (Double.isInfinite(rotation)) {
      rotation = 0f;
    }
    // Counterclockwise settings flip the sign of the angle.
    if (displaySettingsData.chartRotationSettings.clockDirectionType
        == TransitScheduleDisplaySettingsData.ClockDirectionType.COUNTERCLOCKWISE) {
      rotation *= -1;
    }
    // The orientation settings add a quarter, half or three-quarter turn to the angle. Any other
    // orientation adds nothing.
    if (displaySettingsData.chartRotationSettings.orientationType
        == TransitScheduleDisplaySettingsData.OrientationType.THREE) {
      rotation += Math.PI / 2.0;
    } else if (displaySettingsData.chartRotationSettings.orientationType
        == TransitScheduleDisplaySettingsData.OrientationType.SIX) {
      rotation += Math.PI;
    } else if (displaySettingsData.chartRotationSettings.orientationType
        == TransitScheduleDisplaySettingsData.OrientationType.NINE) {
      rotation += Math.PI * 3.0 / 2.0;
    }
    while (rotation >= Math.PI) rotation -= Math.PI * 2.0;
    while (rotation <= -Math.PI) rotation += Math.PI * 2.0;
    // Worked example: 270 degrees, clockwise, no orientation offset gives 4.712 rad. That is at
    // least PI, so 2 * PI is subtracted, which yields -PI / 2.
    return rotation;
  }
}

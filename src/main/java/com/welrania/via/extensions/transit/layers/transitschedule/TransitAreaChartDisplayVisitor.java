/*
 * Draws a chart symbol for each stop area and then the area's label. The constructor reads the
 * chart settings once, turning each settings group into a fixed default plus an optional attribute
 * with a numeric or discrete mapping. For one area, visit evaluates these at the visitor's time
 * and collects one value per selected color attribute. It then hands position, size, colors,
 * values, angle and baseline color to the chosen ChartPainter, together with the chart range. Each
 * per-area getter prefers a numeric source, then a discrete one, then the fixed default.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;

import java.util.Map;
import java.util.stream.Collectors;

public class TransitAreaChartDisplayVisitor extends AreaDisplayVisitor<ChartPainter> {

    private final TransitScheduleDisplaySettingsData displaySettingsData;
    private final TransitAreaLabelDisplayVisitor labelDisplayVisitor;
    /**
     * Scale factor from the global stop size settings; getSize multiplies every mapped or fixed
     * size by it.
     */
    private final float displayedSize;

    private final ChartPainter defaultPainter;
    private final float defaultTransparency;
    private final float defaultSize;
    private final float defaultRotation;
    /**
     * Base color of the chart baseline; only its transparency changes per area.
     */
    private final int defaultBaselineColor;

    private final Attribute optionAttribute;
    /**
     * Parallel to colors: index i of both arrays describes the same chart series.
     */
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


    public TransitAreaChartDisplayVisitor(final ViaDrawer drawer, final TransitScheduleLayer layer,
                                          final CoordinateTransformation ct, final float time) {
        super(drawer,layer,ct,time);

        this.displaySettingsData = layer.getDisplaySettingsData();

        // A separate label visitor, built with the same drawer, layer, transformation and time,
        // that runs after every chart.
        this.labelDisplayVisitor = new TransitAreaLabelDisplayVisitor(drawer, layer, ct, time);
        this.displayedSize = layer.getDisplayedSize(drawer, displaySettingsData
           .stopGlobalSize, displaySettingsData.stopSizeScaleFactor, displaySettingsData.stopAbsoluteSize);

        OptionGroup<ChartPainter> optionGroup = displaySettingsData.chartOptionGroup;
        AttributesGroup colorGroup = displaySettingsData.chartColorGroup;
        FloatGroup transparencyGroup = displaySettingsData.chartTransparencyGroup;
        FloatGroup sizeGroup = displaySettingsData.chartSizeGroup;
        FloatGroup rotationGroup = displaySettingsData.chartRotationGroup;

        this.defaultPainter = optionGroup.optionFixed.get();
        this.defaultTransparency =  transparencyGroup.floatFixed;
        this.defaultSize = sizeGroup.floatFixed;
        this.defaultRotation = rotationGroup.floatFixed;
        // A fixed constant that is not read from the settings; getBaselineColor applies the area's
        // transparency to it.
        this.defaultBaselineColor = -573780788;

        OptionData<Attribute, ChartPainter> optionData = getOptionGroupData(optionGroup);
        this.optionAttribute = optionData.attribute;
        this.discreteOptionMapping = optionData.discreteOptionMapping;
        this.numericOptionMapping = optionData.numericOptionMapping;

        // Lookup of the layer's stop attributes by UUID; Collectors.toMap throws
        // IllegalStateException if two attributes share a UUID.
        Map<String, Attribute> map = layer.stopAttributes().getAttributes()
            .stream()
            .collect(Collectors.toMap(a -> a.getUUID(), a -> a));

        // Selected settings whose UUID has no matching attribute are dropped here, and colors
        // below drops the same entries, so values pair with their own colors.
        this.colorAttributes = colorGroup.attributeSettings.stream()
                                                           .filter(a -> a.isSelected)
                                                           .map(a -> map.get(a.uuid))
                                                           .filter(a -> a != null)
                                                           .toArray(i -> new Attribute[i]);
        // Example: settings A (selected, found), B (not selected) and C (selected, UUID not in the
        // map) give colorAttributes [A] and colors [A's color].
        this.colors = colorGroup.attributeSettings.stream()
                                                  .filter(a -> a.isSelected)
                                                  .filter(a -> map.get(a.uuid) != null)
                                                  .mapToInt(a -> a.color)
                                                  .toArray();

        FloatData<Attribute> transparencyData = getFloatGroupData(transparencyGroup);
        this.transparencyAttribute = transparencyData.attribute;
        this.discreteTransparencyMapping = transparencyData.discreteFloatMapping;
        this.numericTransparencyMapping = transparencyData.numericFloatMapping;

        FloatData<Attribute> sizeData = getFloatGroupData(sizeGroup);
        this.sizeAttribute = sizeData.attribute;
        this.discreteSizeMapping = sizeData.discreteFloatMapping;
        this.numericSizeMapping = sizeData.numericFloatMapping;

        FloatData<Attribute> rotationData = getFloatGroupData(rotationGroup);
        this.rotationAttribute = rotationData.attribute;
        this.discreteRotationMapping = rotationData.discreteFloatMapping;
        this.numericRotationMapping = rotationData.numericFloatMapping;

        // Sets the rectangle mode to CORNER once, before any visit draws.
        p.rectMode(PApplet.CORNER);
    }

    @Override
    public void visit(final StopArea area) {
        // A null area draws nothing, not even its label.
        if(area == null)
            return ;

        int[] colors = getColors(area);
        float angle = getAngle(area);
        float size = getSize(area);
        ChartPainter painter = getChartPainter(area);
        int baselineColor = getBaselineColor(area);

        // One value per series, read at the visitor's time. Each selected color attribute must be
        // a NumericTransitAreaAttribute or the cast fails. With no selected attributes, both
        // arrays passed to the painter are empty.
        int length = colorAttributes.length;
        double[] values = new double[length];
        for (int i = 0; i < length; i++) {
            values[i] = ((NumericTransitAreaAttribute)colorAttributes[i]).getValue(area, time);
        }

        // The chart range is fetched from the settings for each area and passed unchanged to the
        // painter.
        ChartRange chartRange = displaySettingsData.getChartRange();

        float x = (float)area.getX();
        float y = (float)area.getY();

        // Reprojects only when a transformation is given, as the symbol visitor does.
        if (ct != null) {
            ct.reproject(x, y, coordinate);
            x = (float)coordinate.x;
            y = (float)coordinate.y;
        }

        painter.displayChart(drawer, x, y, size,
                colors, values, false, angle, baselineColor, chartRange);

        // The label visitor receives the chart's scaled size for this area.
        labelDisplayVisitor.visit(area, size);
    }

    /**
     * Copies each series color and applies one transparency to the copy, leaving the colors field
     * unchanged. The transparency attribute is re-read for every series, so each series gets the
     * same value. A numeric mapping wins over a discrete one, and with neither the fixed
     * transparency is used.
     */
    int[] getColors(StopArea area) {
        int[] colors = new int[this.colors.length];
        for (int i = 0; i < this.colors.length; i++) {
            int color = this.colors[i];
            if (numericTransparencyMapping != null) {
                float t = numericTransparencyMapping
                        .getValue(((NumericTransitAreaAttribute) transparencyAttribute).getValue(area, time));
                color = ColorUtils.applyTransparency(color, t);
            } else if (discreteTransparencyMapping != null) {
                float t = discreteTransparencyMapping
                        .getValue(((DiscreteTransitAreaAttribute) transparencyAttribute).getValue(area, time));
                color = ColorUtils.applyTransparency(color, t);
            } else {
                color = ColorUtils.applyTransparency(color, this.defaultTransparency);
            }
            colors[i] = color;
        }
        return colors;
    }

    /**
     * Picks the mapping by the size attribute's type, so a numeric attribute needs
     * numericSizeMapping set and a discrete one needs discreteSizeMapping; with no attribute the
     * fixed size is kept. The result is scaled by displayedSize, so a mapped 2 with displayedSize
     * 1.5 gives 3.
     */
    float getSize(StopArea area) {
        float size = defaultSize;
        if (sizeAttribute instanceof NumericAttribute) {
            size = numericSizeMapping.getValue(((NumericTransitAreaAttribute) sizeAttribute).getValue(area, time));
        } else if (sizeAttribute instanceof DiscreteAttribute) {
            size = discreteSizeMapping.getValue(((DiscreteTransitAreaAttribute) sizeAttribute).getValue(area, time));
        }
        size *= displayedSize;
        return size;
    }

    /**
     * Takes the rotation from the numeric mapping, else the discrete mapping, else the fixed
     * rotation, and always passes it through transformAngle to get radians.
     */
    float getAngle(StopArea area) {
        float angle = defaultRotation;
        if (numericRotationMapping != null) {
            angle = numericRotationMapping.getValue(((NumericTransitAreaAttribute) rotationAttribute).getValue(area, time));
        } else if (discreteRotationMapping != null) {
            angle = discreteRotationMapping.getValue(((DiscreteTransitAreaAttribute) rotationAttribute).getValue(area, time));
        }
        angle = transformAngle(angle);
        return angle;
    }

    /**
     * A mapping that returns null for the area's value leaves the default painter in place.
     */
    ChartPainter getChartPainter(StopArea area) {
        ChartPainter painter = defaultPainter;
        if (numericOptionMapping != null) {
            Option<ChartPainter> option = numericOptionMapping
                    .getValue(((NumericTransitAreaAttribute) optionAttribute).getValue(area, time));
            if (option != null)
                painter = option.get();
        } else if (discreteOptionMapping != null) {
            Option<ChartPainter> option = discreteOptionMapping
                    .getValue(((DiscreteTransitAreaAttribute) optionAttribute).getValue(area, time));
            if (option != null)
                painter = option.get();
        }
        return painter;
    }

    /**
     * Follows the same transparency choice as getColors, applied to the fixed baseline color
     * instead of a series color.
     */
    int getBaselineColor(StopArea area) {
        int color = defaultBaselineColor;
        if (numericTransparencyMapping != null) {
            float t = numericTransparencyMapping
                    .getValue(((NumericTransitAreaAttribute) transparencyAttribute).getValue(area, time));
            color = ColorUtils.applyTransparency(color, t);
        } else if (discreteTransparencyMapping != null) {
            float t = discreteTransparencyMapping
                    .getValue(((DiscreteTransitAreaAttribute) transparencyAttribute).getValue(area, time));
            color = ColorUtils.applyTransparency(color, t);
        } else
            color = ColorUtils.applyTransparency(color, defaultTransparency);
        return color;
    }

    /**
     * Converts a rotation setting into the radian angle handed to the painter. Degrees become
     * radians, the sign flips for counterclockwise, the orientation setting adds a quarter, half
     * or three-quarter turn, and the result is wrapped around ±π. Example: 45 degrees,
     * counterclockwise, SIX gives π/4, then -π/4, then 3π/4, which is already in range.
     */
    private float transformAngle(float angle) {
        if(displaySettingsData.chartRotationSettings.angleType == TransitScheduleDisplaySettingsData.AngleType.DEGREE) {
            angle = (float) (angle * (Math.PI / 180));
        }
        // NaN or infinite angles are reset to 0. An infinite value would otherwise never leave the
        // wrapping loops below, since subtracting 2π leaves it infinite.
        if (Double.isNaN(angle)) {
            angle = 0;
        }
        if (Double.isInfinite(angle)) {
            angle = 0;
        }
        if(displaySettingsData.chartRotationSettings.clockDirectionType == TransitScheduleDisplaySettingsData.ClockDirectionType.COUNTERCLOCKWISE) {
            angle *= -1;
        }
        // Any orientation other than THREE, SIX or NINE adds nothing.
        if(displaySettingsData.chartRotationSettings.orientationType == TransitScheduleDisplaySettingsData.OrientationType.THREE) {
            angle += Math.PI / 2;
        } else if(displaySettingsData.chartRotationSettings.orientationType == TransitScheduleDisplaySettingsData.OrientationType.SIX) {
            angle += Math.PI;
        } else if(displaySettingsData.chartRotationSettings.orientationType == TransitScheduleDisplaySettingsData.OrientationType.NINE) {
            angle += 3 * Math.PI / 2;
        }
        // Each loop steps by a full turn; after the first loop the angle is below π, and after the
        // second it is above -π.
        while(angle >= Math.PI) {
            angle -= 2 * Math.PI;
        }
        while(angle <= -Math.PI) {
            angle += 2 * Math.PI;
        }
        return angle;
    }
}

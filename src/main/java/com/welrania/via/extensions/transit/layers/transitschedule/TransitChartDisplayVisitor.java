/*
 * Draws one chart per stop at the stop's projected position, and picks the painter, colors,
 * transparency, size and rotation for each stop from the display settings. The constructor reduces
 * each setting group once to a fixed default plus an optional attribute with a numeric or discrete
 * mapping. visit then evaluates these for each stop at the visitor's time. The chart values come
 * from the selected color attributes, index-aligned with their colors. The final size of each
 * visited stop is kept so that getLabelSize can report it afterwards.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartRange;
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

import it.unimi.dsi.fastutil.objects.Object2FloatLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;

import processing.core.PConstants;

import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

public class TransitChartDisplayVisitor<S> extends AbstractTransitDisplayVisitor<ChartPainter, S> {

    /**
     * Written by visit and read by getLabelSize. The linked map keeps stops in the order they were
     * first visited.
     */
    private final Object2FloatMap<S> labelSizes = new Object2FloatLinkedOpenHashMap<S>();

    /**
     * Multiplier applied to every chart size in getSize. It is computed once from the stop size
     * settings, so every chart shares the stop scaling.
     */
    private final float displayedSize;

    private final ChartPainter defaultPainter;
    private final float defaultTransparency;
    private final float defaultSize;
    private final float defaultRotation;
    /**
     * Fixed baseline color before transparency. getBaselineColor applies the same transparency
     * rule as the chart colors.
     */
    private final int defaultBaselineColor;

    private final Attribute optionAttribute;
    private final Attribute[] colorAttributes;
    private final Attribute transparencyAttribute;
    private final Attribute sizeAttribute;
    private final Attribute rotationAttribute;

    // mapping options
    private final DiscreteOptionMapping<ChartPainter> discreteOptionMapping;
    /**
     * getChartPainter checks the numeric mapping first, so if both mappings are set the discrete
     * one is never consulted.
     */
    private final NumericOptionMapping<ChartPainter> numericOptionMapping;

    // mapping colors
    private final int[] colors;

    // mapping transparency
    private final NumericFloatMapping numericTransparencyMapping;
    private final DiscreteFloatMapping discreteTransparencyMapping;

    // mapping size
    private final NumericFloatMapping numericSizeMapping;
    private final DiscreteFloatMapping discreteSizeMapping;

    // mapping rotation
    private final NumericFloatMapping numericRotationMapping;
    private final DiscreteFloatMapping discreteRotationMapping;

    public TransitChartDisplayVisitor(ViaDrawer drawer,
                                      CoordinateTransformation ct,
                                      float time,
                                      AbstractDisplaySettingsData displaySettingsData,
                                      AttributesManager<?> attributesManager,
                                      ToDoubleFunction<S> xCoordinateProvider,
                                      ToDoubleFunction<S> yCoordinateProvider,
                                      AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<S> numericValueProvider,
                                      AbstractDisplaySettingsData.AttributeStringValueProviderFunction<S> discreteValueProvider) {
        super(drawer, ct, time, displaySettingsData, attributesManager, xCoordinateProvider, yCoordinateProvider, numericValueProvider,
                discreteValueProvider);

        // Evaluated once per visitor instance, not once per stop.
        this.displayedSize = TransitScheduleLayer.getDisplayedSize(drawer, this.displaySettingsData.stopGlobalSize, this.displaySettingsData.stopSizeScaleFactor, this.displaySettingsData.stopAbsoluteSize);

        OptionGroup<ChartPainter> optionGroup = displaySettingsData.chartOptionGroup;
        AttributesGroup colorGroup = displaySettingsData.chartColorGroup;
        FloatGroup transparencyGroup = displaySettingsData.chartTransparencyGroup;
        FloatGroup sizeGroup = displaySettingsData.chartSizeGroup;
        FloatGroup rotationGroup = displaySettingsData.chartRotationGroup;

        // Used whenever no option mapping is set or the mapping returns no option for a stop's
        // value.
        defaultPainter = optionGroup.optionFixed.get();
        defaultTransparency = transparencyGroup.floatFixed;
        defaultSize = sizeGroup.floatFixed;
        defaultRotation = rotationGroup.floatFixed;
        defaultBaselineColor = 0xddcccccc;

        //
        // optionGroup
        //

        AbstractDisplayVisitor.OptionData<Attribute, ChartPainter> optionData = getOptionGroupData(optionGroup);

        optionAttribute = optionData.attribute;
        discreteOptionMapping = optionData.discreteOptionMapping;
        numericOptionMapping = optionData.numericOptionMapping;

        //
        // color group
        //

        Map<String, Attribute> map = attributesManager.getAttributes().stream().collect(Collectors.toMap(a -> a.getUUID(), a -> a));

        // The colorAttributes array drops selected settings whose uuid is not among the known
        // attributes. The colors array drops the same settings, so the two arrays keep the same
        // length and index.
        this.colorAttributes = colorGroup.attributeSettings.stream() //
                .filter(a -> a.isSelected) //
                .map(a -> map.get(a.uuid)) //
                .filter(a -> a != null) //
                .toArray(Attribute[]::new);

        this.colors = colorGroup.attributeSettings.stream() //
                .filter(a -> a.isSelected) //
                .filter(a -> map.get(a.uuid) != null) //
                .mapToInt(a -> a.color) //
                .toArray();

        //
        // transparency
        //

        AbstractDisplayVisitor.FloatData<Attribute> transparencyData = getFloatGroupData(transparencyGroup);

        this.transparencyAttribute = transparencyData.attribute;
        this.discreteTransparencyMapping = transparencyData.discreteFloatMapping;
        this.numericTransparencyMapping = transparencyData.numericFloatMapping;

        //
        // size
        //

        AbstractDisplayVisitor.FloatData<Attribute> sizeData = getFloatGroupData(sizeGroup);

        this.sizeAttribute = sizeData.attribute;
        this.discreteSizeMapping = sizeData.discreteFloatMapping;
        this.numericSizeMapping = sizeData.numericFloatMapping;

        //
        // rotation
        //

        AbstractDisplayVisitor.FloatData<Attribute> rotationData = getFloatGroupData(rotationGroup);

        this.rotationAttribute = rotationData.attribute;
        this.discreteRotationMapping = rotationData.discreteFloatMapping;
        this.numericRotationMapping = rotationData.numericFloatMapping;

        p.rectMode(PConstants.CORNER);

    }

    /**
     * A null stop is skipped entirely and records no label size, so getLabelSize returns 0 for it.
     */
    @Override
    public void visit(S stop) {
        if (stop == null)
            return;

        int[] colors = getColors(stop);
        float angle = getAngle(stop);

        float size = getSize(stop);

        ChartPainter painter = getChartPainter(stop);
        int baselineColor = getBaselineColor(stop);

        // The values array has the same length and order as the colors from getColors, because
        // both follow colorAttributes. The painter therefore pairs values[i] with colors[i].
        int length = colorAttributes.length;

        double[] values = new double[length];

        for (int i = 0; i < length; i++) {
            // Each chart value is read as a number at the visitor's time, whatever kind of
            // attribute was selected for color.
            values[i] = numericValueProvider.apply(colorAttributes[i], stop, time);
        }

        float x = (float) xCoordinateProvider.applyAsDouble(stop);
        float y = (float) yCoordinateProvider.applyAsDouble(stop);

        // Without a transformation the provider coordinates are drawn as they are. With one, the
        // shared coordinate field is overwritten for each stop and read back right away.
        if (ct != null) {
            ct.reproject(x, y, coordinate);
            x = (float) coordinate.x;
            y = (float) coordinate.y;
        }

        ChartRange chartRange = displaySettingsData.getChartRange();

        // draw the chart
        painter.displayChart(drawer, x, y, size, colors, values, false, angle, baselineColor, chartRange);

        // Stored after drawing. A stop visited again overwrites its earlier size.
        labelSizes.put(stop, size);
    }

    /**
     * Returns a fresh array so the configured colors are never altered. Every color gets the same
     * transparency: a numeric mapping takes priority, then a discrete mapping, otherwise the fixed
     * default. The mapped value is looked up again for each color.
     */
    int[] getColors(S stop) {
        int[] colorsWithTransparency = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            if (numericTransparencyMapping != null) {
                float transparency = numericTransparencyMapping.getValue(numericValueProvider.apply(transparencyAttribute, stop, time));
                color = ColorUtils.applyTransparency(color, transparency);
            } else if (discreteTransparencyMapping != null) {
                float transparency = discreteTransparencyMapping.getValue(discreteValueProvider.apply(transparencyAttribute, stop, time));
                color = ColorUtils.applyTransparency(color, transparency);
            } else {
                color = ColorUtils.applyTransparency(color, defaultTransparency);
            }
            colorsWithTransparency[i] = color;
        }


        return colorsWithTransparency;
    }

    /**
     * Branches on the attribute's type rather than on which mapping is set. A null attribute fails
     * both instanceof checks and keeps the default. The result is scaled by displayedSize, so for
     * example a mapped size of 2 with displayedSize 10 gives 20.
     */
    float getSize(S stop) {
        float size = defaultSize;
        if (sizeAttribute instanceof NumericAttribute) {
            size = numericSizeMapping.getValue(numericValueProvider.apply(sizeAttribute, stop, time));
        } else if (sizeAttribute instanceof DiscreteAttribute) {
            size = discreteSizeMapping.getValue(discreteValueProvider.apply(sizeAttribute, stop, time));
        }
        size *= displayedSize;
        return size;
    }

    /**
     * The angle is taken from the numeric mapping first, then the discrete mapping, else the fixed
     * rotation. It is always passed through transformAngle, so the painter receives radians.
     */
    float getAngle(S stop) {
        float angle = defaultRotation;
        if (numericRotationMapping != null) {
            angle = numericRotationMapping.getValue(numericValueProvider.apply(rotationAttribute, stop, time));
        } else if (discreteRotationMapping != null) {
            angle = discreteRotationMapping.getValue(discreteValueProvider.apply(rotationAttribute, stop, time));
        }

        angle = transformAngle(angle);

        return angle;
    }

    /**
     * A mapping that returns null for a value leaves the default painter in place, so a stop is
     * never drawn without a painter.
     */
    ChartPainter getChartPainter(S stop) {
        ChartPainter painter = defaultPainter;
        // overwrite if we are mapping
        if (numericOptionMapping != null) {
            Option<ChartPainter> option = numericOptionMapping.getValue(numericValueProvider.apply(optionAttribute, stop, time));
            if (option != null) {
                painter = option.get();
            }
        } else if (discreteOptionMapping != null) {
            Option<ChartPainter> option = discreteOptionMapping.getValue(discreteValueProvider.apply(optionAttribute, stop, time));
            if (option != null) {
                painter = option.get();
            }
        }
        return painter;
    }

    /**
     * Uses the same priority order as getColors, so the baseline fades together with the chart
     * colors of the same stop.
     */
    int getBaselineColor(S stop) {
        int color = defaultBaselineColor;
        if (numericTransparencyMapping != null) {
            float transparency = numericTransparencyMapping.getValue(numericValueProvider.apply(transparencyAttribute, stop, time));
            color = ColorUtils.applyTransparency(color, transparency);
        } else if (discreteTransparencyMapping != null) {
            float transparency = discreteTransparencyMapping.getValue(discreteValueProvider.apply(transparencyAttribute, stop, time));
            color = ColorUtils.applyTransparency(color, transparency);
        } else {
            color = ColorUtils.applyTransparency(color, defaultTransparency);
        }
        return color;
    }

    /**
     * Converts a configured rotation into radians in the drawing frame. Steps: degrees become
     * radians, NaN or infinite becomes 0, counterclockwise input is negated, the orientation
     * offset is added, and the result is wrapped by whole turns. For example, 270 degrees with no
     * orientation offset becomes about 4.712 radians and wraps to about -1.571.
     */
    private float transformAngle(float rotation) {

        if (displaySettingsData.chartRotationSettings.angleType == AbstractDisplaySettingsData.AngleType.DEGREE) {
            rotation = (float) (rotation * (Math.PI / 180.0));
        }

        // The check runs after the degree conversion, so an infinite degree value is caught here
        // as well. The float is widened for the Double checks.
        if (Double.isNaN(rotation)) {
            rotation = 0;
        }

        if (Double.isInfinite(rotation)) {
            rotation = 0;
        }

        // direction
        if (displaySettingsData.chartRotationSettings.clockDirectionType == AbstractDisplaySettingsData.ClockDirectionType.COUNTERCLOCKWISE) {
            rotation *= -1;
        }

        // orientation
        if (displaySettingsData.chartRotationSettings.orientationType == AbstractDisplaySettingsData.OrientationType.THREE) {
            // The offsets for THREE, SIX and NINE are a quarter, a half and three quarters of a
            // turn. Any other orientation adds nothing.
            rotation += Math.PI / 2.0;
        } else if (displaySettingsData.chartRotationSettings.orientationType == AbstractDisplaySettingsData.OrientationType.SIX) {
            rotation += Math.PI;
        } else if ( //
        displaySettingsData.chartRotationSettings.orientationType == AbstractDisplaySettingsData.OrientationType.NINE) {
            rotation += 3.0 * Math.PI / 2.0;
        }

        // Subtracts or adds whole turns until the angle sits in the half-open range around zero,
        // however many turns the input spanned.
        while (rotation >= Math.PI) {
            rotation -= 2.0 * Math.PI;
        }

        while (rotation <= -Math.PI) {
            rotation += 2.0 * Math.PI;
        }

        return rotation;

    }

    /**
     * Only valid after visit has run for this stop. Stops never visited, or skipped as null, give
     * 0.
     */
    public float getLabelSize(S stop) {
        return labelSizes.getOrDefault(stop, 0);
    }

}

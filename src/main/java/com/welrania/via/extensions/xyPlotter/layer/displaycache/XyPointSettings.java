/*
 * Works out, from a layer's display settings, which point properties vary per point and which take
 * one fixed value, and precomputes those fixed values. The constructor reads the settings once.
 * Its has and num fields decide which values a point record stores and so fix the byte length that
 * getRequiredBytesForOneRecord reports. setDefaults then copies the precomputed default into every
 * property whose flag is false, resolving painter indices through the cache. Fixed colors already
 * carry any fixed transparency, and fixed angles pass through transformAngle.
 */
package com.welrania.via.extensions.xyPlotter.layer.displaycache;

import com.welrania.utils.data.Enumerator;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.utils.colors.ColorUtils;

/** Reads out selected attributes to auxiliary data container.*/
class XyPointSettings {
    final boolean showSymbol;

    /**
     * True when the symbol painter index is stored per record; when false, setDefaults assigns
     * defaultSymbolPainterIndex and looks up its painter.
     */
    final boolean hasPainter;

    final boolean hasSize;

    final boolean hasColor;

    final boolean hasAngle;


    /**
     * Both time flags follow settings.isTimeDependent(), so a record stores either both times or
     * neither.
     */
    final boolean hasStartTime;

    final boolean hasEndTime;

    final boolean hasLabel;

    final boolean hasLabelColor;

    final boolean hasLabelSize;

    final boolean hasLabelPosition;

    final boolean showChart;

    final boolean hasChartPainter;

    /**
     * Counts the selected chart attributes that the layer actually has; each adds one int to a
     * record's size.
     */
    final int numChartColors;

    /**
     * Built with the same two filters as numChartColors, so the two counts are always equal; each
     * value adds one float.
     */
    final int numChartValues;

    final boolean hasChartColors;

    final boolean hasChartSize;

    final boolean hasChartAngle;

    final boolean hasChartBaselineColor;

    /**
     * Byte length of one record, fixed once in the constructor.
     */
    private final int size;

    private final int defaultSymbolPainterIndex;

    private final float defaultSymbolSize;

    private final int defaultSymbolColor;

    private final float defaultSymbolAngle;

    private final int defaultLabelColor;

    private final float defaultLabelSize;

    private final LabelPosition defaultLabelPosition;

    private final int defaultChartPainterIndex;

    private final float defaultChartSize;

    /**
     * One color per counted chart attribute, in the order the settings list them, with any fixed
     * chart transparency already applied.
     */
    private final int[] defaultChartColors;

    private final double[] defaultChartValues;

    private final float defaultChartAngle;

    private final int defaultChartBaselineColor;


    /**
     * Every interpolate flag follows settings.isInterpolate(); only interpolateAngle is also
     * forced off when the symbol rotation type is NEXTPOINT.
     */
    final boolean interpolateLocation;

    final boolean interpolateSize;

    final boolean interpolateColor;

    final boolean interpolateTransparency;

    final boolean interpolateAngle;

    final boolean interpolateLabelColor;

    final boolean interpolateLabelTransparency;

    final boolean interpolateLabelSize;

    final boolean interpolateChartSize;

    final boolean interpolateChartColor;

    final boolean interpolateChartValues;

    final boolean interpolateChartTransparency;

    final boolean interpolateChartAngle;

    final boolean interpolateChartBaselineColor;

    /**
     * The painter enumerators are passed in so that fixed painter options resolve to the same
     * indices the cache uses for painters.
     */
    XyPointSettings(XyLayer layer, XyDisplaySettingsData settings, Enumerator<SymbolPainter> symbolEnumerator, Enumerator<ChartPainter> chartEnumerator) {
        this.showSymbol = settings.isShowSymbol();
        this.hasPainter = showSymbol && settings.symbolOptionGroup.type != SelectorGroup.PropertyType.FIXED;
        this.hasSize = showSymbol && settings.symbolSizeGroup.type != SelectorGroup.PropertyType.FIXED;
        this.hasColor = showSymbol && settings.symbolColorGroup.type != SelectorGroup.PropertyType.FIXED || settings.symbolTransparencyGroup.type != SelectorGroup.PropertyType.FIXED;
        this.hasAngle = showSymbol && settings.symbolRotationType == XyDisplaySettingsData.RotationPropertyType.NEXTPOINT || settings.symbolRotationGroup.type != SelectorGroup.PropertyType.FIXED;
        this.hasStartTime = settings.isTimeDependent();
        this.hasEndTime = settings.isTimeDependent();
        this.hasLabel = settings.isShowLabel();
        this.hasLabelColor = hasLabel && (settings.labelColorGroup.type != SelectorGroup.PropertyType.FIXED || settings.labelTransparencyGroup.type != SelectorGroup.PropertyType.FIXED);
        this.hasLabelSize = hasLabel && settings.labelSizeGroup.type != SelectorGroup.PropertyType.FIXED;
        this.hasLabelPosition = hasLabel && settings.labelPositionGroup.type != SelectorGroup.PropertyType.FIXED;
        this.showChart = settings.isShowChart();
        this.hasChartPainter = showChart && settings.chartOptionGroup.type != SelectorGroup.PropertyType.FIXED;

        // Only selected chart attributes the layer has count; their order fixes the order of colors
        // and values in each record.
        int[] chartColors = settings.chartColorGroup.attributeSettings.stream()
                .filter(s -> s.isSelected).filter(s -> layer.attributes().getAttributeByUUID(s.uuid) != null)
                .mapToInt(s -> s.color).toArray();

        this.numChartColors = chartColors.length;

        this.hasChartColors = showChart && settings.chartTransparencyGroup.type != SelectorGroup.PropertyType.FIXED;
        this.numChartValues = (int) settings.chartColorGroup.attributeSettings.stream()
                .filter(s -> s.isSelected).filter(s -> layer.attributes().getAttributeByUUID(s.uuid) != null).count();
        this.hasChartSize = showChart && settings.chartSizeGroup.type != SelectorGroup.PropertyType.FIXED;
        this.hasChartAngle = showChart && settings.chartRotationGroup.type != SelectorGroup.PropertyType.FIXED;
        // The baseline color is stored per record under the same chart transparency condition as
        // hasChartColors.
        this.hasChartBaselineColor = showChart && settings.chartTransparencyGroup.type != SelectorGroup.PropertyType.FIXED;


        // Example: with only hasSize and hasColor set and two counted chart attributes, this gives
        // 12 + 4 + 4 + 2*4 + 2*4 = 36 bytes.
        size = 3 * Float.BYTES
                + (hasPainter ? Integer.BYTES : 0)
                + (hasSize ? Float.BYTES : 0)
                + (hasColor ? Integer.BYTES : 0)
                + (hasAngle ? Float.BYTES : 0)
                + (hasStartTime ? Float.BYTES : 0)
                + (hasEndTime ? Float.BYTES : 0)
                + (hasLabel ? Integer.BYTES : 0)
                + (hasLabelColor ? Integer.BYTES : 0)
                + (hasLabelSize ? Float.BYTES : 0)
                + (hasLabelPosition ? Integer.BYTES : 0)
                + (hasChartPainter ? Integer.BYTES : 0)
                + this.numChartColors * Integer.BYTES
                + this.numChartValues * Float.BYTES
                + (hasChartSize ? Float.BYTES : 0)
                + (hasChartAngle ? Float.BYTES : 0)
                + (hasChartBaselineColor ? Integer.BYTES : 0);

        defaultSymbolPainterIndex = symbolEnumerator.get(settings.symbolOptionGroup.optionFixed.get());
        defaultSymbolSize = settings.symbolSizeGroup.floatFixed;
        int defaultSymbolColor = settings.symbolColorGroup.colorFixed;
        // A fixed transparency is folded into the fixed color here; when transparency varies,
        // hasColor is true, so this default is never assigned.
        if (settings.symbolTransparencyGroup.type == SelectorGroup.PropertyType.FIXED) {
            defaultSymbolColor = ColorUtils.applyTransparency(defaultSymbolColor, settings.symbolTransparencyGroup.floatFixed);
        }
        this.defaultSymbolColor = defaultSymbolColor;
        this.defaultSymbolAngle = transformAngle(settings.symbolRotationGroup.floatFixed, settings.symbolRotationSettings);
        int defaultLabelColor = settings.labelColorGroup.colorFixed;
        // The label color gets the same folding of a fixed transparency.
        if (settings.labelTransparencyGroup.type == SelectorGroup.PropertyType.FIXED) {
            defaultLabelColor = ColorUtils.applyTransparency(defaultLabelColor, settings.labelTransparencyGroup.floatFixed);
        }
        this.defaultLabelColor = defaultLabelColor;
        this.defaultLabelSize = settings.labelSizeGroup.floatFixed;
        this.defaultLabelPosition = settings.labelPositionGroup.optionFixed.get();
        this.defaultChartPainterIndex = chartEnumerator.get(settings.chartOptionGroup.optionFixed.get());
        this.defaultChartSize = settings.chartSizeGroup.floatFixed;
        // Each counted chart attribute color gets the fixed chart transparency when there is one;
        // otherwise the color is kept as set.
        defaultChartColors = new int[this.numChartColors];
        for (int i = 0; i < this.numChartColors; i++) {
            int chartColor = chartColors[i];
            if (settings.chartTransparencyGroup.type == SelectorGroup.PropertyType.FIXED) {
                chartColor = ColorUtils.applyTransparency(chartColor, settings.chartTransparencyGroup.floatFixed);
            }
            defaultChartColors[i] = chartColor;
        }

        // Default chart values are all NaN placeholders, one per counted attribute.
        defaultChartValues = new double[numChartValues];
        for (int i = 0; i < numChartValues; i++) {
            defaultChartValues[i] = Double.NaN;
        }

        this.defaultChartAngle = transformAngle(settings.chartRotationGroup.floatFixed, settings.chartRotationSettings);

        // The baseline default starts from a constant color and receives the fixed chart
        // transparency in the same way as the attribute colors.
        int defaultChartBaselineColor = 0xddcccccc;
        if (settings.chartTransparencyGroup.type == SelectorGroup.PropertyType.FIXED) {
            defaultChartBaselineColor = ColorUtils.applyTransparency(defaultChartBaselineColor, settings.chartTransparencyGroup.floatFixed);
        }
        this.defaultChartBaselineColor = defaultChartBaselineColor;


        this.interpolateLocation = settings.isInterpolate();
        this.interpolateSize = settings.isInterpolate();
        this.interpolateColor = settings.isInterpolate();
        this.interpolateTransparency = settings.isInterpolate();
        this.interpolateAngle = settings.isInterpolate() && settings.symbolRotationType != XyDisplaySettingsData.RotationPropertyType.NEXTPOINT;
        this.interpolateLabelColor = settings.isInterpolate();
        this.interpolateLabelTransparency = settings.isInterpolate();
        this.interpolateLabelSize = settings.isInterpolate();
        this.interpolateChartSize = settings.isInterpolate();
        this.interpolateChartColor = settings.isInterpolate();
        this.interpolateChartValues = settings.isInterpolate();
        this.interpolateChartTransparency = settings.isInterpolate();
        this.interpolateChartAngle = settings.isInterpolate();
        this.interpolateChartBaselineColor = settings.isInterpolate();
    }

    /**
     * Writes only the fixed properties of pt and leaves the per-record ones untouched. The default
     * arrays are assigned by reference, so every point given them shares the same array instance.
     */
    void setDefaults(XyPoint pt, XyPointsCache cache) {
        if (!hasPainter) {
            pt.painterIndex = defaultSymbolPainterIndex;
            // The painter object is looked up from the index just set, so painterIndex and painter
            // stay consistent.
            pt.painter = cache.getPainter(pt.painterIndex);
        }
        if (!hasSize) {
            pt.size = defaultSymbolSize;
        }
        if (!hasColor) {
            pt.color = defaultSymbolColor;
        }
        if (!hasAngle) {
            pt.angle = defaultSymbolAngle;
        }
        if (!hasStartTime) {
            // Infinite bounds let a point without stored times span every time.
            pt.startTime = Float.NEGATIVE_INFINITY;
        }
        if (!hasEndTime) {
            pt.endTime = Float.POSITIVE_INFINITY;
        }
        if (!hasLabel) {
            // -1 marks a point that has no label index.
            pt.labelIndex = -1;
        }
        if (!hasLabelColor) {
            pt.labelColor = defaultLabelColor;
        }
        if (!hasLabelSize) {
            pt.labelSize = defaultLabelSize;
        }
        if (!hasLabelPosition) {
            pt.labelPosition = defaultLabelPosition;
        }
        if (!hasChartPainter) {
            pt.chartPainterIndex = defaultChartPainterIndex;
            // The chart painter object is resolved from the index just set, as with the symbol
            // painter.
            pt.chartPainter = cache.getChartPainter(pt.chartPainterIndex);
        }
        if (!hasChartColors) {
            pt.chartColors = defaultChartColors;
        }
        // The default only applies when no chart attributes are counted, in which case
        // defaultChartValues is an empty array.
        if (numChartValues == 0) {
            pt.chartValues = defaultChartValues;
        }

        if (!hasChartSize) {
            pt.chartSize = defaultChartSize;
        }
        if (!hasChartAngle) {
            pt.chartAngle = defaultChartAngle;
        }

        if (!hasChartBaselineColor) {
            pt.chartBaselineColor = defaultChartBaselineColor;
        }
    }

    /**
     * Constant for the lifetime of this object, because the flags and counts never change after
     * construction.
     */
    int getRequiredBytesForOneRecord() {
        return size;
    }

    /**
     * Converts degrees to radians when needed and turns NaN or infinity into 0. It then flips the
     * sign for counterclockwise, adds the orientation offset and wraps the result into the range
     * from -π to π. Example: 270 degrees, clockwise, no THREE, SIX or NINE offset gives 3π/2 ≈
     * 4.71; this is at least π, so 2π is subtracted, giving -π/2.
     */
    private static float transformAngle(float rotation, XyDisplaySettingsData.RotationSettings rotationSettings) {
        if (rotationSettings.angleType == XyDisplaySettingsData.AngleType.DEGREE) {
            rotation *= 1 * Math.PI / 180;
        }
        // The checks come after the degree conversion, so a NaN or infinite input still ends up as
        // 0.
        if (Double.isNaN(rotation)) {
            rotation = 0;
        }
        if (Double.isInfinite(rotation)) {
            rotation = 0;
        }
        if (rotationSettings.clockDirectionType == XyDisplaySettingsData.ClockDirectionType.COUNTERCLOCKWISE) {
            rotation *= -1;
        }

        if (rotationSettings.orientationType == XyDisplaySettingsData.OrientationType.THREE) {
            rotation += Math.PI / 2;
        } else if (rotationSettings.orientationType == XyDisplaySettingsData.OrientationType.SIX) {
            rotation += Math.PI;
        } else if (rotationSettings.orientationType == XyDisplaySettingsData.OrientationType.NINE) {
            rotation += Math.PI / 2 + Math.PI;
        }

        // The two loops reduce any finite angle step by step; the first leaves it below π, and the
        // second lifts it above -π.
        while (rotation >= Math.PI) {
            rotation -= Math.PI * 2;
        }
        while (rotation <= -Math.PI) {
            rotation += Math.PI * 2;
        }
        return rotation;
    }


}

/*
 * Draws one chart per zone from several numeric zone attributes, each in its own colour. The
 * constructor works out once which attributes are charted and their colours, and reads the data
 * behind chart style, transparency, size and rotation. visit then picks the style for the zone,
 * applies the zone's transparency to every colour, reads the values at the visitor's time, and
 * hands all of it to the chosen ChartPainter at the zone center. A zone is skipped when it has no
 * style or its size isn't positive.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.attributes.AggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * Draws a chart of the selected numeric zone attributes at the center of each zone, each value in
 * the colour chosen for its attribute.
 */
public class AggregatorChartDisplayVisitor<F> extends DisplayVisitor<ChartPainter> {
	private final OptionData<Attribute, ChartPainter> optionData;
	private final FloatData<Attribute> transparencyData;
	private final FloatData<Attribute> sizeData;
	private final FloatData<Attribute> rotationData;
	/**
	 * Selected numeric attributes, in the order of the colour group's entries; colors holds the
	 * colour for the same index, so both arrays always have the same length.
	 */
	private final NumericAggregationZoneAttribute[] attributes;
	private final int[] colors;
	private final ChartRange chartRange;
	private final boolean degrees;

	public AggregatorChartDisplayVisitor(ViaDrawer drawer, AbstractAggregatorLayer<?> layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, ct, time);
		optionData = getOptionGroupData(settings.chartOptionGroup);
		transparencyData = getFloatGroupData(settings.chartTransparencyGroup);
		sizeData = getFloatGroupData(settings.chartSizeGroup);
		rotationData = getFloatGroupData(settings.chartRotationGroup);
		List<NumericAggregationZoneAttribute> list = new ArrayList<>();
		List<Integer> colorList = new ArrayList<>();
		// Walks the colour group's entries in order and, for each selected one, every layer
		// attribute with a matching UUID; a match that isn't numeric is dropped, and the entry's
		// colour is added only together with its attribute, so the two lists stay aligned.
		for (AttributesGroup.ChartAttributeData data : settings.chartColorGroup.attributeSettings) {
			if (!data.isSelected) {
				continue;
			}
			for (AggregationZoneAttribute attribute : layer.getAggregationZoneAttributes()) {
				if (attribute.getUUID().equals(data.uuid) && attribute instanceof NumericAggregationZoneAttribute) {
					list.add((NumericAggregationZoneAttribute) attribute);
					colorList.add(data.color);
				}
			}
		}
		attributes = list.toArray(new NumericAggregationZoneAttribute[0]);
		colors = new int[colorList.size()];
		chartRange = settings.getChartRange();
		// Rotation values are treated as radians unless the chart angle type is DEGREE.
		degrees = settings.chartRotationSettings.angleType == AbstractAggregatorDisplaySettingsData.AngleType.DEGREE;
		for (int i = 0; i < colors.length; i++) {
			colors[i] = colorList.get(i);
		}
	}

	@Override
	public void visit(AggregationZone zone) {
		// No selected numeric attribute, so there is nothing to chart.
		if (attributes.length == 0) {
			return;
		}
		// The fixed chart style is used unless a numeric mapping or, failing that, a discrete
		// mapping is set; a mapping may yield null, and then the zone is skipped.
		Option<ChartPainter> option = settings.chartOptionGroup.optionFixed;
		if (optionData.numericOptionMapping != null) {
			option = optionData.numericOptionMapping.getValue(getNumericValue(optionData.attribute, zone));
		} else if (optionData.discreteOptionMapping != null) {
			option = optionData.discreteOptionMapping.getValue(getDiscreteValue(optionData.attribute, zone));
		}
		if (option == null || option.get() == null) {
			return;
		}
		float size = getFloat(zone, sizeData, settings.chartSizeGroup.floatFixed);
		// Written as !(size > 0) so that a NaN size from a mapping or attribute is skipped, as
		// well as zero and negative sizes.
		if (!(size > 0)) {
			return;
		}
		float transparency = getFloat(zone, transparencyData, settings.chartTransparencyGroup.floatFixed);
		int[] zoneColors = new int[colors.length];
		double[] values = new double[attributes.length];
		// The zone's transparency is applied to every attribute colour, and each attribute's value
		// is read for this zone at the visitor's time.
		for (int i = 0; i < attributes.length; i++) {
			zoneColors[i] = ColorUtils.applyTransparency(colors[i], transparency);
			values[i] = attributes[i].getValue(zone, time);
		}
		float angle = getFloat(zone, rotationData, settings.chartRotationGroup.floatFixed);
		// For example, 90 degrees becomes about 1.5708 radians.
		if (degrees) {
			angle = (float) Math.toRadians(angle);
		}
		Coordinate c = center(zone);
		// Size is divided by zoomLevel, as for symbols; the chart outline is black with the zone's
		// transparency applied.
		option.get().displayChart(drawer, (float) c.x, (float) c.y, size / zoomLevel, zoneColors, values, false, angle,
				ColorUtils.applyTransparency(0xFF000000, transparency), chartRange);
	}
}

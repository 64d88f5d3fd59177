/*
 * Draws one symbol per zone, at its center. The constructor reads the data for style, colour,
 * transparency, size and rotation once. visit picks the zone's symbol style, colour and size, and
 * skips the zone when any of them rules out drawing. Otherwise it turns the angle into radians if
 * needed and calls the chosen SymbolPainter.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import org.locationtech.jts.geom.Coordinate;

/**
 * Draws a symbol at the center of each zone; style, colour, size and rotation may follow zone
 * attributes.
 */
public class AggregatorSymbolDisplayVisitor<F> extends DisplayVisitor<SymbolPainter> {
	private final OptionData<Attribute, SymbolPainter> optionData;
	private final ColorData<Attribute> colorData;
	private final FloatData<Attribute> transparencyData;
	private final FloatData<Attribute> sizeData;
	private final FloatData<Attribute> rotationData;
	private final boolean degrees;

	public AggregatorSymbolDisplayVisitor(ViaDrawer drawer, AbstractAggregatorLayer<?> layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, ct, time);
		optionData = getOptionGroupData(settings.symbolOptionGroup);
		colorData = getColorGroupData(settings.symbolColorGroup);
		transparencyData = getFloatGroupData(settings.symbolTransparencyGroup);
		sizeData = getFloatGroupData(settings.symbolSizeGroup);
		rotationData = getFloatGroupData(settings.symbolRotationGroup);
		// Rotation values are treated as radians unless the symbol angle type is DEGREE; for
		// example, 180 becomes about 3.1416.
		degrees = settings.symbolRotationSettings.angleType == AbstractAggregatorDisplaySettingsData.AngleType.DEGREE;
	}

	@Override
	public void visit(AggregationZone zone) {
		// The fixed symbol style is used unless a numeric mapping or, failing that, a discrete
		// mapping is set; a null result from a mapping skips the zone.
		Option<SymbolPainter> option = settings.symbolOptionGroup.optionFixed;
		if (optionData.numericOptionMapping != null) {
			option = optionData.numericOptionMapping.getValue(getNumericValue(optionData.attribute, zone));
		} else if (optionData.discreteOptionMapping != null) {
			option = optionData.discreteOptionMapping.getValue(getDiscreteValue(optionData.attribute, zone));
		}
		if (option == null || option.get() == null) {
			return;
		}
		int color = getColor(zone, colorData, settings.symbolColorGroup.colorFixed, transparencyData, settings.symbolTransparencyGroup.floatFixed);
		float size = getFloat(zone, sizeData, settings.symbolSizeGroup.floatFixed);
		// !(size > 0) also rejects a NaN size, not just zero and negative sizes.
		if (!ColorUtils.isVisible(color) || !(size > 0)) {
			return;
		}
		float angle = getFloat(zone, rotationData, settings.symbolRotationGroup.floatFixed);
		if (degrees) {
			angle = (float) Math.toRadians(angle);
		}
		Coordinate c = center(zone);
		// Size is divided by zoomLevel, the same way chart sizes are.
		option.get().displaySymbol(drawer, (float) c.x, (float) c.y, size / zoomLevel, color, false, angle);
	}
}

/*
 * Draws each zone's shape with a fill and an outline. Their colours, their shared transparency and
 * the line width may come from zone attributes. visit sets fill and stroke on the sketch from
 * these, or turns either off, and then has the zone draw itself through the coordinate
 * transformation.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;

/**
 * Fills each zone with its colour and draws its outline.
 */
public class AggregatorZoneDisplayVisitor<F> extends DisplayVisitor<F> {
	private final ColorData<Attribute> fillData;
	private final FloatData<Attribute> transparencyData;
	private final ColorData<Attribute> lineData;
	private final FloatData<Attribute> lineWidthData;
	private final boolean fill;
	private final boolean line;

	public AggregatorZoneDisplayVisitor(ViaDrawer drawer, AbstractAggregatorLayer<?> layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, ct, time);
		fillData = getColorGroupData(settings.zoneColorGroup);
		transparencyData = getFloatGroupData(settings.zoneTransparencyGroup);
		lineData = getColorGroupData(settings.zoneLineColorGroup);
		lineWidthData = getFloatGroupData(settings.zoneLineWidthGroup);
		// Fill or outline is off whenever its colour group type is NONE, whatever the mappings
		// would give.
		fill = settings.zoneColorGroup.type != SelectorGroup.PropertyType.NONE;
		line = settings.zoneLineColorGroup.type != SelectorGroup.PropertyType.NONE;
	}

	@Override
	public void visit(AggregationZone zone) {
		PApplet painter = drawer.getPGraphics();
		int fillColor = getColor(zone, fillData, settings.zoneColorGroup.colorFixed, transparencyData, settings.zoneTransparencyGroup.floatFixed);
		// The outline uses the zone transparency data as well, so fill and line get their alpha
		// from the same source.
		int lineColor = getColor(zone, lineData, settings.zoneLineColorGroup.colorFixed, transparencyData, settings.zoneTransparencyGroup.floatFixed);
		float lineWidth = getFloat(zone, lineWidthData, settings.zoneLineWidthGroup.floatFixed);
		boolean drawFill = fill && ColorUtils.isVisible(fillColor);
		// The outline also needs a positive width, so a zero or NaN width drops it.
		boolean drawLine = line && lineWidth > 0 && ColorUtils.isVisible(lineColor);
		// With neither part to draw, the zone is skipped before the painter's state is changed.
		if (!drawFill && !drawLine) {
			return;
		}
		if (drawFill) {
			painter.fill(fillColor, ColorUtils.getAlpha(fillColor));
		} else {
			painter.noFill();
		}
		if (drawLine) {
			painter.stroke(lineColor, ColorUtils.getAlpha(lineColor));
			painter.strokeWeight(lineWidth / zoomLevel);
		} else {
			painter.noStroke();
		}
		zone.display(drawer, ct, coordinate);
		// The stroke is reset so the next drawing doesn't start with this outline.
		painter.noStroke();
	}
}

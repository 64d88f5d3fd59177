/*
 * Draws the outline of each visited zone, with no fill, in the colour and width passed to the
 * constructor; the zone's attributes play no part.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.utils.colors.ColorUtils;

import processing.core.PApplet;

/**
 * Outlines a queried zone in the colour of the query result.
 */
public class AggregatorQueryDisplayVisitor<F> extends DisplayVisitor<F> {
	private final int color;
	private final float width;

	public AggregatorQueryDisplayVisitor(ViaDrawer drawer, AbstractAggregatorLayer<?> layer, CoordinateTransformation ct, float time, int color, float width) {
		super(drawer, layer, ct, time);
		this.color = color;
		this.width = width;
	}

	@Override
	public void visit(AggregationZone zone) {
		PApplet painter = drawer.getPGraphics();
		painter.noFill();
		painter.stroke(color, ColorUtils.getAlpha(color));
		// Dividing the width by zoomLevel keeps the line the same width on screen; the stroke is
		// reset afterwards so later drawing isn't outlined.
		painter.strokeWeight(width / zoomLevel);
		zone.display(drawer, ct, coordinate);
		painter.noStroke();
	}
}

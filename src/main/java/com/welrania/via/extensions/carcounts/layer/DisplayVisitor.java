/*
 * Common base for the count station visitors. It holds the coordinate transformation and a
 * reusable scratch Coordinate, and resolves attribute names against the count layer's attributes.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.layers.AbstractDisplayVisitor;

import org.locationtech.jts.geom.Coordinate;

public abstract class DisplayVisitor extends AbstractDisplayVisitor<CountAttribute, SymbolPainter> implements VisualAreaQuadTree.Visitor<CarCountsLayer.CountStationData> {

	final CoordinateTransformation ct;
	/**
	 * Scratch target for ct.reproject that every visit overwrites, so x and y must be read right
	 * after reprojecting.
	 */
	final Coordinate coord = new Coordinate(0, 0);

	DisplayVisitor(ViaDrawer drawer, CarCountsLayer layer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time);
		this.ct = ct;
	}

	@Override
	public CountAttribute getAttributeByName(String attributeName) {
		// The cast holds because the constructor only accepts a CarCountsLayer.
		return ((CarCountsLayer)layer).attributes().getAttributeByName(attributeName);
	}

}

/*
 * Base for visitors that walk a VisualQuadTree of facilities while drawing. It keeps the
 * coordinate transformation and draw time for subclasses, and it resolves attribute names through
 * the layer's display settings.
 */
package com.welrania.via.layers.facilities;

import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.layers.AbstractDisplayVisitor;

import org.locationtech.jts.geom.Coordinate;

public abstract class DisplayVisitor extends AbstractDisplayVisitor<Attribute,SymbolPainter> implements VisualQuadTree.Visitor<Facility> {
	final CoordinateTransformation ct;
	/**
	 * One mutable coordinate per visitor, created at (0, 0).
	 */
	final Coordinate coordinate = new Coordinate(0, 0);

	public DisplayVisitor(ViaDrawer drawer, FacilitiesLayerImpl layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, time);
		this.ct = ct;
	}

	@Override
	public Attribute getAttributeByName(String attributeName) {
		// The cast holds because the constructor accepts only a FacilitiesLayerImpl; the lookup
		// goes through displaySettingsData, which asks the layer's attributes manager.
		FacilitiesLayerImpl l = (FacilitiesLayerImpl) layer;
		return l.displaySettingsData.getAttributeByName(attributeName);
	}
}

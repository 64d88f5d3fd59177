/*
 * Base for the shape layer's display visitor; it resolves attribute names through the layer's
 * display settings. The cast in getAttributeByName holds because the constructor passes only a
 * ShapeFileLayer to the base.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.layers.AbstractDisplayVisitor;

abstract class ShapeCacheVisitor extends AbstractDisplayVisitor<Attribute, SymbolPainter> {
	public ShapeCacheVisitor(ViaDrawer drawer, ShapeFileLayer layer, float time) {
		super(drawer, layer, time);
	}

	@Override
	public Attribute getAttributeByName(String attributeName) {
		return ((ShapeFileLayer) layer).displaySettingsData.getAttributeByName(attributeName);
	}
}

/*
 * Base for visitors that walk a visual quadtree of objects of type S and draw them using the
 * transit display settings. Subclasses receive the coordinate transformation, the drawing time,
 * the settings, an attribute manager and four functions that read x, y, numeric attribute values
 * and text attribute values from each S. The constructor only stores these objects; it passes the
 * drawer and time to the base visitor.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.layers.AbstractDisplayVisitor;

import java.util.function.ToDoubleFunction;

import org.locationtech.jts.geom.Coordinate;

public abstract class AbstractTransitDisplayVisitor<T, S> extends AbstractDisplayVisitor<Attribute, T> implements VisualQuadTree.Visitor<S> {
	final CoordinateTransformation ct;
	/**
	 * A single mutable coordinate per visitor, starting at (0, 0).
	 */
	final Coordinate coordinate = new Coordinate(0, 0);
	final AbstractDisplaySettingsData displaySettingsData;
	final AttributesManager<?> attributesManager;
	final ToDoubleFunction<S> xCoordinateProvider;
	final ToDoubleFunction<S> yCoordinateProvider;
	final AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<S> numericValueProvider;
	final AbstractDisplaySettingsData.AttributeStringValueProviderFunction<S> discreteValueProvider;

	public AbstractTransitDisplayVisitor(
			ViaDrawer drawer,
			CoordinateTransformation ct,
			float time,
			AbstractDisplaySettingsData displaySettingsData,
			AttributesManager<?> attributesManager,
			ToDoubleFunction<S> xCoordinateProvider,
			ToDoubleFunction<S> yCoordinateProvider,
			AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<S> numericValueProvider,
			AbstractDisplaySettingsData.AttributeStringValueProviderFunction<S> discreteValueProvider
	) {
		super(drawer, null, time);
		this.ct = ct;
		this.displaySettingsData = displaySettingsData;
		this.attributesManager = attributesManager;
		this.xCoordinateProvider = xCoordinateProvider;
		this.yCoordinateProvider = yCoordinateProvider;
		this.numericValueProvider = numericValueProvider;
		this.discreteValueProvider = discreteValueProvider;
	}

	/**
	 * Resolves attribute names through the attributes manager given to the constructor.
	 */
	public Attribute getAttributeByName(String attributeName) {
		return attributesManager.getAttributeByName(attributeName);
	}


}

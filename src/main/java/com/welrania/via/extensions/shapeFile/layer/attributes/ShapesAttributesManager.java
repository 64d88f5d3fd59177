/*
 * Holds a layer's shape attributes. A ShapeAttribute is stored as given, while any other discrete
 * or numeric attribute is wrapped so that it is looked up through the shape id column that the
 * producer names.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;

public class ShapesAttributesManager extends AttributesManager<ShapeAttribute> {
	
	/**
	 * Supplies a value when asked; here it supplies the current id attribute.
	 */
	@FunctionalInterface
    public interface Producer<T> {
        public T get();
    }
	
	private final Producer<ShapeAttribute> idAttributeProducer;
	private final IndirectAttributeFactory indirectAttributeFactory;

	public ShapesAttributesManager(IndirectAttributeFactory indirectAttributeFactory, Producer<ShapeAttribute> idAttributeProducer) {
		this.indirectAttributeFactory = indirectAttributeFactory;
		this.idAttributeProducer = idAttributeProducer;
	}

	@Override
	public void addAttribute(Attribute attribute) {
		if (attribute instanceof ShapeAttribute) {
			add((ShapeAttribute)attribute);
		} else {
			// The producer is asked at each add, and the name it gives is copied into the wrapper.
			// An attribute that is both discrete and numeric is added twice, and one that is
			// neither is not added at all.
			ShapeAttribute idAttribute = idAttributeProducer.get();
			if (attribute instanceof DiscreteAttribute) {
				add(new DiscreteIndirectShapeAttribute(indirectAttributeFactory, idAttribute.getName(), (DiscreteAttribute)attribute));
			}
			if (attribute instanceof NumericAttribute) {
				add(new NumericIndirectShapeAttribute(indirectAttributeFactory, idAttribute.getName(), (NumericAttribute)attribute));
			}
		}
	}
	
}

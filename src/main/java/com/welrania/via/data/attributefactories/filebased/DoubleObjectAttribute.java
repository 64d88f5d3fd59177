package com.welrania.via.data.attributefactories.filebased;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;

/**
 * This attribute links to another attribute residing in an ObjectAttributes
 * instance.
 */
public class DoubleObjectAttribute extends AbstractAttribute implements NumericAttribute {

    private final ObjectAttributes attributes;
    private String name;
    private final String attributeName;
    private NumericColorMapping defaultColorMapping = null;
    private NumericFloatMapping defaultFloatMapping = null;

    public DoubleObjectAttribute(AttributeFactory creator, String uuid, ObjectAttributes attributes,
            String attributeName) {
        super(creator, uuid);
        this.attributes = attributes;
        this.name = attributeName;
        this.attributeName = attributeName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasNewData(float newTime) {
        // The value does not depend on time, so a time change never counts as new data.
        return false; // static
    }

    @Override
    public double getValue(Id id, float time) {
        // Lookups use the Id's string form as the object key.
        Object o = attributes.getAttribute(id.toString(), attributeName);
        return DoubleUtils.asDouble(o);
    }

    @Override
    public void listValues(NumericValueListener listener) {
        for (String id : attributes.getObjectIds()) {
            Object o = attributes.getAttribute(id, attributeName);
            // Every object gets the same weight 1; the time-weighted listing in
            // DoubleDynamicAttribute has no meaning for static values.
            if (!listener.addValue(DoubleUtils.asDouble(o), 1)) {
                return;
            }
        }
    }

    ObjectAttributes getObjectAttributes() {
        return attributes;
    }

    String getAttributeName() {
        return attributeName;
    }

    /**
     *
     * @param type a data type
     * @return whether this attribute can handle the given type (or has backup
     *         measures)
     */
    static boolean canHandleType(Class<?> type) {
        // Exact boxed classes only; primitive class literals and other Number subtypes are
        // rejected.
        return type == Double.class || type == Float.class || type == Integer.class || type == Long.class;
    }

    /**
     * Sets the default mapping. Please note that this is just a preferred default
     * mapping, if there is a concrete default mapping entry for this attribute,
     * the concrete default mapping entry will be preferred.
     *
     * @param defaultFloatMapping
     */
    public void setDefaultFloatMapping(NumericFloatMapping defaultFloatMapping) {
        this.defaultFloatMapping = defaultFloatMapping;
    }

    /**
     * Sets the default mapping. Please note that this is just a preferred default
     * mapping, if there is a concrete default mapping entry for this attribute,
     * the concrete default mapping entry will be preferred.
     *
     * @param defaultColorMapping
     */
    public void setDefaultColorMapping(NumericColorMapping defaultColorMapping) {
        this.defaultColorMapping = defaultColorMapping;
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        // A mapping that was set wins; otherwise a fresh default ramp from 0 to 1000 is built on
        // each call.
        if (defaultColorMapping != null) {
            return defaultColorMapping;
        }
        NumericColorMapping ramp = new NumericColorMapping();
        ramp.addColor(0, Color.RED.getRGB());
        ramp.addColor(1000, Color.BLUE.getRGB());
        return ramp;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        if (defaultFloatMapping != null) {
            return defaultFloatMapping;
        }
        NumericFloatMapping mapping = new NumericFloatMapping();
        mapping.addMapping(0, 1f);
        mapping.addMapping(1000, 3f);
        return mapping;
    }

    @Override
    public void remove() {
        // Deletes the backing attribute from every object in the shared ObjectAttributes, not only
        // this view of it.
        attributes.removeAttributeFromAll(attributeName);
    }
}

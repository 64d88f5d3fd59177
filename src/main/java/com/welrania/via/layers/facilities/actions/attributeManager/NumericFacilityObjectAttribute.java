/*
 * Exposes one named numeric field of facilities as a NumericAttribute. Values are either read from
 * an ObjectAttributes store, keyed by the facility id's string, or passed through to another
 * NumericAttribute. getValue, listValues and remove check the delegate first; when it is set the
 * store is null and those calls are forwarded. On the store path the time argument is ignored, and
 * hasNewData never reports new data.
 */
package com.welrania.via.layers.facilities.actions.attributeManager;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.facilities.FacilitiesLayer;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;

/**
 * {@link NumericAttribute} which provides query access to a field in the ObjectAttributes.
 */
public class NumericFacilityObjectAttribute implements NumericAttribute {
	
	private final FacilitiesLayer layer;
	private final NumericAttribute delegate;
	private final ObjectAttributes attributes;
	private final String attributeName;
	private final AttributeFactory factory;
	private final String uuid;
	
	public NumericFacilityObjectAttribute(AttributeFactory factory, String uuid, FacilitiesLayer layer, ObjectAttributes attrs, String attrName) {
		this.layer=layer;
		this.delegate=null;
		this.attributes=attrs;
		this.attributeName=attrName;
		this.factory=factory;
		this.uuid = uuid;
	}
	
	/**
	 * Name, factory and UUID are taken from the provider, so they match what the delegate reports.
	 */
	public NumericFacilityObjectAttribute(FacilitiesLayer layer, NumericAttribute provider) {
		this.layer=layer;
		this.delegate=provider;
		this.attributes=null;
		this.attributeName=provider.getName();
		this.factory=provider.getFactory();
		this.uuid=provider.getUUID();
	}

	@Override
	public AttributeFactory getFactory() {
		return this.factory;
	}
	@Override
	public String getUUID() {
		return this.uuid;
	}

	@Override
	public boolean hasNewData(float newTime) {
		// the attribute is likely not changing, so it should be able to do away without ever calling
		// this function (and without implementation).
		return false;
	}

	@Override
	public String getName() {
		return this.attributeName;
	}
	
	@Override
	public double getValue(Id facilityId, float time) {
		if (delegate != null) return delegate.getValue(facilityId, time);
		Object o = attributes.getAttribute(facilityId.toString(), this.attributeName);
		if (o instanceof Double) {
			return (Double)o;
		} else if (o instanceof Float) {
			return ((Float)o).doubleValue();
		} else if (o instanceof Integer) {
			return ((Integer)o).doubleValue();
		} else if (o instanceof Long) {
			return ((Long)o).doubleValue();
		} else {
			return Double.NaN;
		}
	}
	
	@Override
	public void listValues(NumericValueListener listener) {
		if (delegate != null) {
			delegate.listValues(listener);
			return;
		}
		for (String id : attributes.getObjectIds()) {
			Object o = attributes.getAttribute(id, this.attributeName);
			// Unlike getValue, each stored object goes through DoubleUtils.asDouble and is sent
			// with weight 1, even for ids with no value for this field; a false return from the
			// listener ends the loop.
			if (!listener.addValue(DoubleUtils.asDouble(o), 1)) {
				// listener has had enough
				return;
			}
		}
	}
	
	/**
	 * Compares exact classes, the same four that getValue converts; a primitive class such as
	 * double.class or another Number subclass such as Short gives false.
	 */
	public static boolean canHandleType(Class<?> type) {
		if (type == Double.class) return true;
		else if (type == Float.class) return true;
		else if (type == Integer.class) return true;
		else if (type == Long.class) return true;
		else return false;
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		// A value of 0 maps to red and 1000 maps to blue.
		ramp.addColor(0, Color.RED.getRGB());
		ramp.addColor(1000, Color.BLUE.getRGB());
		return ramp;
	}
	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping  mapping = new NumericFloatMapping ();
		// dummy numbers
		mapping.addMapping(0, (float)1);
		mapping.addMapping(1000, (float)3);
		return mapping;
	}

	@Override
	public void remove() {
		// With a delegate, attributes is null and the delegate removes its own values.
		if (delegate != null) {
			delegate.remove();
			return;
		}
		attributes.removeAttributeFromAll(this.attributeName);
	}
}

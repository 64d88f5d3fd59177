package com.welrania.via.layers.facilities.actions.attributeManager;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.layers.facilities.FacilitiesLayer;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.Color;

/**
 * {@link DiscreteAttribute} which provides query access to a field in the ObjectAttributes.
 */
public class DiscreteFacilityObjectAttribute implements DiscreteAttribute {
	
	private final FacilitiesLayer layer;
	private final ObjectAttributes attributes;
	private final String attributeName;
	private final DiscreteAttribute delegate;
	private final AttributeFactory factory;
	private final String uuid;
	
	public DiscreteFacilityObjectAttribute(AttributeFactory factory, String uuid, FacilitiesLayer layer, ObjectAttributes attrs, String attrName) {
		this.layer=layer;
		this.attributes=attrs;
		this.attributeName=attrName;
		this.delegate=null;
		this.factory=factory;
		this.uuid=uuid;
	}
	
	public DiscreteFacilityObjectAttribute(FacilitiesLayer layer, DiscreteAttribute provider) {
		this.layer=layer;
		this.attributes=null;
		this.attributeName=provider.getName();
		this.delegate=provider;
		this.factory=provider.getFactory();
		this.uuid=provider.getUUID();
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public AttributeFactory getFactory() {
		return factory;
	}

	/**
	 * Always false, so callers never reload values over time.
	 */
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
	public String getValue(Id facilityId, float time) {
		// A delegate, when present, takes over all reads and listing from the object attributes.
		if (delegate != null) return delegate.getValue(facilityId, time);
		Object o = attributes.getAttribute(facilityId.toString(), this.attributeName);
		if (o != null) return o.toString();
		// A facility with no value for this attribute yields null.
		return null;
	}
	
	@Override
	public void listValues(DiscreteValueListener listener) {
		if (delegate != null) {
			delegate.listValues(listener);
			return;
		}
		for (String id : attributes.getObjectIds()) {
			// Each object id contributes weight 1. An id with no value for this attribute is
			// skipped.
			Object o = attributes.getAttribute(id, this.attributeName);
			if (o == null) continue;
			if (!listener.addValue(o.toString(), 1)) {
				// listener has had enough
				return;
			}
		}
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping rules = new DiscreteColorMapping();
		// "*" maps every value to red by default.
		rules.addMapping("*", Color.RED.getRGB());
		return rules;
	}
	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", (float)1.0);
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

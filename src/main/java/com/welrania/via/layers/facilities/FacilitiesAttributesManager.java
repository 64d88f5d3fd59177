/*
 * Attributes manager bound to one facilities layer: adding an attribute stores it through the
 * inherited add, and getLayer returns the owning layer.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;

public class FacilitiesAttributesManager extends AttributesManager<Attribute> {
	private final FacilitiesLayer layer;

	FacilitiesAttributesManager(FacilitiesLayer layer) {
		this.layer = layer;
	}

	@Override
	public void addAttribute(Attribute attribute) {
		add(attribute);
	}

	public FacilitiesLayer getLayer() {
		return layer;
	}
}

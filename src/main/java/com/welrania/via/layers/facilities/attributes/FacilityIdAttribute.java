/*
 * Shows each facility's id, as text from Id.toString, as a discrete attribute value. getValue
 * converts the given id directly with no lookup, while listValues iterates the facilities of the
 * FacilitiesLayerImpl passed in. The default mappings hold only a "*" entry each.
 */
package com.welrania.via.layers.facilities.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

public class FacilityIdAttribute extends AbstractAttribute implements DiscreteAttribute {

	/**
	 * Used only by listValues; getValue never touches the layer.
	 */
	private final FacilitiesLayerImpl layer;
	
	public final static String VALUE_NAME = "Facility Id";
	public FacilityIdAttribute(AttributeFactory factory, String uuid, FacilitiesLayerImpl layer) {
		super(factory, uuid);
		this.layer = layer;
	}

	@Override
	public String getValue(Id facilityId, float time) {
		// No lookup is done, so any id yields its string, whether or not a facility with that id
		// exists. The time argument is ignored.
		return facilityId.toString();
	}
	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public void remove() {
		// nothing to do
	}
	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public String getName() {
		return VALUE_NAME;
	}

	@Override
	public void listValues(DiscreteValueListener listener) {
		for (Facility facility : layer.getFacilities()) {
			// Each facility is reported with weight 1.0, and iteration stops as soon as the
			// listener returns false.
			if (!listener.addValue(facility.getId().toString(), 1.0)) {
				break;
			}
		}
		
	}
	
	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		// This uses the same "*" colour arguments as ActivityOptionAttribute's default rules.
		colors.addMapping("*", ColorUtils.color2int(76,76,76,255));
		return colors;
	}
	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping map = new DiscreteFloatMapping();
		map.addMapping("*", 1);
		return map;
	}
	
}

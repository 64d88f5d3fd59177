/*
 * Classifies a vehicle as transit or not by asking TransitUtils whether the held Transit data
 * covers its id, and reports the result as the strings "true" and "false"; the default mappings
 * key on exactly those strings.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.vehicleattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

/**
 * Indicates if the vehicleId is a Transit vehicle.
 */
public class IsPtVehicleAttribute extends AbstractAttribute implements DiscreteAttribute {

	private final Transit transit;

	public IsPtVehicleAttribute(final AttributeFactory factory, final String uuid, final Transit transit) {
		super(factory, uuid);
		this.transit = transit;
	}

	@Override
	public String getName() {
		return "[PT] Is transit vehicle";
	}


	/**
	 * getValue ignores the time, so a new time never brings new data.
	 */
	@Override
	public boolean hasNewData(final float newTime) {
		return false;
	}

	@Override
	public String getValue(final Id vehicleId, final float time) {
		return TransitUtils.isTransitVehicle(this.transit, vehicleId) ? "true" : "false";
	}

	@Override
	public void listValues(final DiscreteValueListener listener) {
		// Both values are listed with weight 1 each rather than by how many vehicles fall into
		// either, and the listener's return value is not checked.
		listener.addValue("false", 1);
		listener.addValue("true", 1);
	}

	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping("true", 0xFFFF0000);
		colors.addMapping("false", 0xFF0000FF);

		return colors;
	}

	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		// Transit vehicles map to 3 and all others to 1.
		mapping.addMapping("true", 3);
		mapping.addMapping("false", 1);
		return mapping;
	}

	@Override
	public void remove() {
	}

}

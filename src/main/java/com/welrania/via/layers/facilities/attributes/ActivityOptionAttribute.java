/*
 * Gives each facility's combined activity-option string as a discrete attribute value that does
 * not change over time. Each call looks the facility up again in the FacilitiesDataset given at
 * construction, so nothing is cached. listValues walks every facility in that dataset and passes
 * its string to the listener. The default colour and float mappings are keyed on "home", "work"
 * and "leisure".
 */
package com.welrania.via.layers.facilities.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

public class ActivityOptionAttribute extends AbstractAttribute implements DiscreteAttribute {

	private final FacilitiesDataset facilities;
	public final static String VALUE_NAME = "Offered Activity Option";
	/**
	 * Reads the string for one facility. listValues calls the facility method directly instead of
	 * this helper, so any change to how the value is built must be made in both places.
	 */
	private String getValue(Facility facility) {
		return facility.getCombinedActivtyOptions();
	}
	public ActivityOptionAttribute(AttributeFactory factory, String uuid, FacilitiesDataset facilities) {
		super(factory, uuid);
		this.facilities = facilities;
	}

	@Override
	public String getValue(Id facilityId, float time) {
		// The time argument is ignored, which matches hasNewData always returning false.
		return getValue(facilities.getFacilities().getFacility(facilityId));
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
		for (Facility facility : facilities.getFacilities().values()) {
			// Each facility is reported once with weight 1.0, so a string shared by several
			// facilities is reported once per facility. The loop ends early as soon as the
			// listener returns false.
			if (!listener.addValue(facility.getCombinedActivtyOptions(), 1.0)) {
				break;
			}
		}
		
	}
	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		DiscreteColorMapping colors = new DiscreteColorMapping();
		colors.addMapping("home", ColorUtils.color2int(64,32,32,255));
		colors.addMapping("work", ColorUtils.color2int(64,64,64,255));
		colors.addMapping("leisure", ColorUtils.color2int(64,0,0,255));
		// Only the colour rules get a "*" entry; the float mapping has no such entry.
		colors.addMapping("*", ColorUtils.color2int(76,76,76,255));
		return colors;
	}
	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		DiscreteFloatMapping map = new DiscreteFloatMapping();
		map.addMapping("home", 1);
		map.addMapping("work", 2);
		map.addMapping("leisure", 3);
		return map;
	}
}

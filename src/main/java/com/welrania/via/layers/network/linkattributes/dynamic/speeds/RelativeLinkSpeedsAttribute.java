/*
 * A numeric link attribute that reports each link's average speed as a fraction of its freespeed,
 * for the time bin containing a given time. It shares a LinkSpeedsData with other attributes,
 * registering on construction and leaving in remove. getValue turns the averaged travel time into
 * a speed and divides it by the freespeed, so the result has no unit. hasNewData reports only
 * changes of time slot. listValues samples every link that has data over the whole recorded range.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.speeds;

import com.welrania.utils.data.Id;
import com.welrania.via.data.SpeedUnit;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.util.Map;

public class RelativeLinkSpeedsAttribute extends AbstractAttribute
implements NumericLinkAttribute, DynamicLinkSpeedAttribute {

	private final NetworkLayer layer;

	private final LinkSpeedsData speeds;

	/**
	 * Starts at -1 so that the first call with a non-negative time reports new data.
	 */
	private int lastTimeSlot = -1;

	private TimeBinSize timeBinSize = TimeBinSize.MINUTES_30;

	private String identifier;

	public RelativeLinkSpeedsAttribute(
			AttributeFactory factory, String uuid,
			NetworkLayer layer, LinkSpeedsData speeds,
			final String identifier
			) {

		super(factory, uuid);

		this.layer = layer;
		this.speeds = speeds;
		this.speeds.addUser(this);

		// Null or empty gives ""; otherwise a leading space is ensured before it is appended to
		// the name.
		this.identifier = (identifier==null || identifier.isEmpty() ? "" : (identifier.startsWith(" ") ? identifier : " "+identifier));

	}

	@Override
	public boolean hasNewData(float newTime) {
		// we don't have a weighted value, so we only have to check
		// if the time-slot has changed
		int timeSlot = speeds.getTimeSlotIndex(newTime, timeBinSize.binSize);
		// The unit is not tracked here because a ratio does not depend on a speed unit.
		if (timeSlot != lastTimeSlot) {
			lastTimeSlot = timeSlot;
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return "Avg. Speeds (relative)" + identifier;
	}

	public String getIdentifier() { return identifier; }

	@Override
	public double getValue(Link link, float time) {
		double traveltime = speeds.getTravelTime(link, timeBinSize, time);
		// A missing value is treated as driving exactly at freespeed, which is a ratio of 1.0.
		if (Double.isNaN(traveltime)) {
			// if no value is available, use the freespeed value
			return 1.0;
		} else {
			double length = link.getLength();
			double speed = length / traveltime;
			// Example: a length of 100 and a travel time of 20 give a speed of 5, and with a
			// freespeed of 10 the ratio is 0.5.
			return speed / link.getFreespeed();
		}
	}

	@Override
	public double getValue(Id id, float time) {
		Link link = layer.getLink(id);
		if (link == null) {
			return Double.NaN;
		}
		return getValue(link, time);
	}

	public LinkSpeedsData getData() {
		return speeds;
	}

	public void listValues(NumericValueListener listener) {
		float minTime = (float) speeds.getMinTime();
		float maxTime = (float) speeds.getMaxTime();

		// Each link with data is sampled at bin-size steps from minTime to maxTime, with weight
		// 1.0. The whole walk stops as soon as the listener returns false.
		for (Map.Entry<Id,LinkSpeedsSparseDataArray> e : speeds.data.entrySet()) {
			Id linkId = e.getKey();
			// iterate over all links which have any value
			// iterate through the time from minTime to maxTime in time-slot steps
			for (float t = minTime; t <= maxTime; t += getTimeBinSize().binSize) {
				double value = getValue(linkId, t);

				boolean cont = listener.addValue(value, 1.0);
				if (!cont) {
					return;
				}
			}
		}
	}

	/**
	 * The colour stops go from red through yellow to green as the ratio rises from 0.1 to 0.9.
	 */
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(0.1f, 0xFFFF0000);
		ramp.addColor(0.5f, 0xFFFFFF00);
		ramp.addColor(0.9f, 0xFF00FF00);
		return ramp;
	}

	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(0.1, 1f);
		map.addMapping(0.5, 2f);
		map.addMapping(0.9, 4f);
		return map;
	}

	@Override
	public void remove() {
		speeds.removeUser(this);
	}

	@Override
	public float getMinTime() {
		return (float) speeds.getMinTime();
	}

	@Override
	public float getMaxTime() {
		return (float) speeds.getMaxTime();
	}

	@Override
	public void setTimeBinSize(TimeBinSize timeBinSize) {
		this.timeBinSize = timeBinSize;
	}

	@Override
	public TimeBinSize getTimeBinSize() {
		return timeBinSize;
	}

	public Attribute.AttributePanel createSettingsPanel() {
		return new TimeBinSizeSettingsPanel(this, false);
	}

	/**
	 * A ratio has no unit, so the getter returns null and the setter ignores its argument.
	 */
	@Override public SpeedUnit getSpeedUnit() {
		return null;
	}

	@Override public void setSpeedUnit(SpeedUnit unit) {
	}
}

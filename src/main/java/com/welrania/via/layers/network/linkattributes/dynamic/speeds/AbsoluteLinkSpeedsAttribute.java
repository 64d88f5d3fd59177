/*
 * A numeric link attribute that reports each link's average speed for the time bin containing a
 * given time, in a selectable speed unit. Travel times come from a shared LinkSpeedsData, which
 * this attribute registers with on construction and leaves in remove. For each link, getValue
 * divides the link length by the averaged travel time and converts the result from metres per
 * second into the chosen unit. hasNewData tells callers when the time slot or unit has changed, so
 * they know values must be fetched again. listValues walks every link that has data across the
 * whole recorded time range.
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

public class AbsoluteLinkSpeedsAttribute extends AbstractAttribute
	implements NumericLinkAttribute, DynamicLinkSpeedAttribute {

	private final NetworkLayer layer;

	private final LinkSpeedsData speeds;

	/**
	 * Starts at -1 so that the first call with a non-negative time always reports new data.
	 */
	private int lastTimeSlot = -1;

	/**
	 * The bin size applies only to this attribute; other users of the same data keep their own.
	 */
	private TimeBinSize timeBinSize = TimeBinSize.MINUTES_30;

	private SpeedUnit speedUnit = SpeedUnit.METER_PER_SECOND;

	private SpeedUnit lastSpeedUnit = SpeedUnit.METER_PER_SECOND;

	private String identifier;

	public AbsoluteLinkSpeedsAttribute(
			AttributeFactory factory, String uuid,
			NetworkLayer layer, LinkSpeedsData speeds, final String identifier) {

		super(factory, uuid);

		this.layer = layer;
		this.speeds = speeds;
		this.speeds.addUser(this);


		// Null or empty gives "". Otherwise a leading space is ensured, so "am" makes the name
		// "Avg. Speeds (absolute) am".
		this.identifier = (identifier == null || identifier.isEmpty() ? "" : (identifier.startsWith(" ") ? identifier : " "+identifier));
	}

	@Override
	public boolean hasNewData(float newTime) {
		// we don't have a weighted value, so we only have to check
		// if the time-slot or the speed unit has changed
		int timeSlot = speeds.getTimeSlotIndex(newTime, timeBinSize.binSize);

		// Both the slot and the unit are remembered, so a unit change forces one refresh even
		// within the same slot.
		if (timeSlot == lastTimeSlot && lastSpeedUnit == speedUnit) {
			// same as before => no new data
			return false;
		} else {
			// otherwise, we have new data
			lastTimeSlot = timeSlot;
			lastSpeedUnit = speedUnit;
			return true;
		}
	}

	@Override
	public String getName() {
		return "Avg. Speeds (absolute)" + identifier;
	}

	public String getIdentifier() { return identifier; }

	@Override
	public double getValue(Link link, float time) {
		double travelTime = speeds.getTravelTime(link, timeBinSize, time);
		if (Double.isNaN(travelTime)) {
			// if no value is available, use the freespeed value
			return link.getFreespeed();
		} else {
			double length = link.getLength();
			// Example: a length of 100 and an averaged travel time of 10 give 10 m/s, which is
			// then converted to speedUnit.
			double speed_ms = length / travelTime;
			return SpeedUnit.convert(speed_ms, SpeedUnit.METER_PER_SECOND, speedUnit);
		}
	}

	@Override
	public double getValue(Id id, float time) {
		Link link = layer.getLink(id);
		if (link == null) {
			// NaN marks an id that the layer does not know as a link.
			return Double.NaN;
		} else {
			return getValue(link, time);
		}
	}

	public LinkSpeedsData getData() {
		return speeds;
	}

	public void listValues(NumericValueListener listener) {

		float minTime = (float) speeds.getMinTime();
		float maxTime = (float) speeds.getMaxTime();

		// Only links with recorded data are visited. Each one is sampled from minTime to maxTime
		// in float steps of the current bin size, always with weight 1.0.
		for (Map.Entry<Id,LinkSpeedsSparseDataArray> e : speeds.data.entrySet()) {
			Id linkId = e.getKey();
			// iterate over all links which have any value
			// iterate through the time from minTime to maxTime in time-slot steps
			for (float t = minTime; t <= maxTime; t += getTimeBinSize().binSize) {
				double value = getValue(linkId, t);

				boolean cont = listener.addValue(value, 1.0);
				// A false return from the listener stops the whole walk, not just the current
				// link.
				if (!cont) {
					return;
				}
			}
		}
	}

	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(2.77f, 0xFFFF0000);
		ramp.addColor(8.33f, 0xFFFFFF00);
		ramp.addColor(19.44f, 0xFF00FF00);
		return ramp;
	}

	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(300, 1f);
		map.addMapping(2000, 2f);
		map.addMapping(4000, 4f);
		return map;
	}

	@Override
	public void remove() {
		// Unregistering can change which remaining user the data reports as its master user.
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
		return new TimeBinSizeSettingsPanel(this, true);
	}

	@Override
	public void setSpeedUnit(SpeedUnit unit) {
		this.speedUnit = unit;
	}

	@Override
	public SpeedUnit getSpeedUnit() {
		return speedUnit;
	}

}

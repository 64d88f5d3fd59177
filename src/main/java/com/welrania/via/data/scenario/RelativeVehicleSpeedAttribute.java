/*
 * Computes a vehicle's speed on a link as a fraction of that link's free speed, using the link
 * enter times recorded in its trips. getValue finds the link the vehicle is on at the queried
 * time. It divides that link's length by the time between entering it and entering the next link.
 * listValues applies the same per-link calculation to every link of every trip that has a
 * following link, and streams each result to a listener. Both use the next link's enter time as
 * the leave time, so the last link of a trip never yields a value.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.network.Link;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class RelativeVehicleSpeedAttribute extends AbstractAttribute
		implements NumericAttribute {
	public static final String ATTRIBUTE_NAME = "vehicle.speed - relative";
	private final VehicleTracks vehicleTracks;
	
	public RelativeVehicleSpeedAttribute(
			AttributeFactory factory, String uuid,
			VehicleTracks vehicleTracks) {
		super(factory, uuid);
		this.vehicleTracks = vehicleTracks;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return true;
	}

	@Override
	public String getName() {
		return ATTRIBUTE_NAME;
	}

	@Override
	public double getValue(Id id, float time) {
		VehicleTrack.Trip trip = vehicleTracks.get(id).getTrip(time);
		if (trip != null) {
			boolean hasLastLink = false;
			float lastLinkEnterTime = Float.NaN;
			Link lastLink = null;
			VehicleTrack.LinkIterator li = trip.getLinksIterator();
			while (li.hasNext()) {
				li.next();
				float linkEnterTime = li.linkEnterTime();
				// The first link entered after the queried time ends the current link, which is
				// the one visited just before. Example: a link of length 100 entered at 10, with
				// the next link entered at 30, gives 100 / 20 = 5; with a free speed of 10 the
				// result is 0.5. If the queried time comes before the first link's enter time,
				// there is no previous link and NaN is returned.
				if (linkEnterTime > time) {
					// we reached current time, trip is not over yet
					if (hasLastLink) {
				        double enterTime = lastLinkEnterTime;
				        double leaveTime = (double) linkEnterTime; // may be a timestep or more in the future
				        double travelTime = leaveTime - enterTime;
				        Link link = lastLink;
				        // Travel times that are zero, negative or non-finite (from NaN or infinite
				        // enter times) produce no value, which also avoids dividing by zero.
				        if (link != null && Double.isFinite(travelTime) && travelTime > 0) {
				            double speed = link.getLength() / travelTime;
				            return speed / link.getFreespeed();
				        }
					}
					return Double.NaN; // no valid value on this link
				}
				hasLastLink = true;
				lastLinkEnterTime = linkEnterTime;
				lastLink = li.link();
			}
		}
		return Double.NaN; // no trip at this time, or on the last link of the trip
	}

	@Override
	public void listValues(NumericValueListener listener) {
		for (VehicleTrack track : vehicleTracks.values()) {
			for (VehicleTrack.Trip trip : track.getTrips()) {
				boolean hasLastLink = false;
				float lastLinkEnterTime = Float.NaN;
				Link lastLink = null;
				VehicleTrack.LinkIterator li = trip.getLinksIterator();
				while (li.hasNext()) {
					li.next();
					float linkEnterTime = li.linkEnterTime();
					// Each link is reported once its successor has been reached, with weight 1.0.
					// If the listener returns false, the whole traversal over all tracks ends at
					// once.
					if (hasLastLink) {
								double enterTime = lastLinkEnterTime;
					            double leaveTime = (double) linkEnterTime;
					            double travelTime = leaveTime - enterTime;
			            		Link link = lastLink;
					            if (link != null && Double.isFinite(travelTime) && travelTime > 0) {
					                double speed = link.getLength() / travelTime;
					                double relativeSpeed = speed / link.getFreespeed();
					                boolean keepListening = listener.addValue(relativeSpeed, 1.0);
					                if (!keepListening) {
					                	return;
					                }
					            }
					}
					hasLastLink = true;
					lastLinkEnterTime = linkEnterTime;
					lastLink = li.link();
				}
			}
		}
	}

	@Override
	public NumericColorMapping getDefaultColorRamp() {
		final NumericColorMapping colorRamp = new NumericColorMapping();
		// A relative speed of 0 maps to red, 0.5 to yellow and 1 to green.
		colorRamp.addColor(0.0, 255, 0, 0);
		colorRamp.addColor(0.5, 255, 255, 0);
		colorRamp.addColor(1.0, 0, 255, 0);
		return colorRamp;
	}
	
	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping m = new NumericFloatMapping();
		// Lower relative speeds map to larger values: 0 gives 3, 0.5 gives 2 and 1 gives 1.
		m.addMapping(0.0, 3.0f);
		m.addMapping(0.5, 2.0f);
		m.addMapping(1.0, 1.0f);
		return m;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public void remove() {
	}
	
}

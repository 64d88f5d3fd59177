/*
 * Reports each vehicle's speed as a numeric attribute, worked out from its recorded tracks. The
 * speed on a link is the link length divided by the time from entering that link to entering the
 * next one. getValue finds the trip that covers the requested time and returns the speed on the
 * link being driven then. listValues walks every consecutive link pair of every trip and passes
 * each speed to the listener.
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

public class AbsoluteVehicleSpeedAttribute extends AbstractAttribute
implements NumericAttribute
{
	private static final String ATTRIBUTE_NAME = "vehicle.speed";

	private final VehicleTracks vehicleTracks;

	AbsoluteVehicleSpeedAttribute(AttributeFactory factory, String uuid, VehicleTracks vehicleTracks)
	{
		super(factory, uuid);
		this.vehicleTracks = vehicleTracks;
	}

	/**
	 * Always true, so callers treat this attribute as time-dependent at every step.
	 */
	public boolean hasNewData(float newTime)
	{
		return true;
	}

	@Override
	public String getName()
	{
		return ATTRIBUTE_NAME;
	}

	@Override
	public double getValue(Id id, float time)
	{
		// Finds the trip of this vehicle's track that covers the requested time.
		VehicleTrack.Trip trip = this.vehicleTracks.get(id)
				.getTrip(time);

		if (trip != null)
		{
			double speed = Double.NaN;
			float lastLinkEnterTime = Float.NaN;
			boolean hasLastLink = false;
			Link lastLink = null;

			VehicleTrack.LinkIterator li = trip.getLinksIterator();

			while (li.hasNext())
			{
				li.next();

				float linkEnterTime = li.linkEnterTime();

				// The first link entered after the requested time closes the link in use. Example:
				// links entered at 100 and 160, previous link 300 long, time 130, gives 300 / 60 =
				// 5.
				if (linkEnterTime > time)
				{
					if (hasLastLink)
					{
						double enterTime = lastLinkEnterTime;
						double leaveTime = linkEnterTime;
						double travelTime = leaveTime - enterTime;

						Link link = lastLink;

						// A zero, negative or non-finite travel time gives NaN instead of a
						// division.
						if (link != null && Double.isFinite(travelTime) && travelTime > 0)
						{
							speed = link.getLength() / travelTime;

							return speed;
						}
					}

					// Reached when no link was entered before the requested time or no valid speed
					// came out; the result is NaN. A time after the last link entry also ends with
					// NaN.
					break;
				}

				hasLastLink = true;
				lastLinkEnterTime = linkEnterTime;
				lastLink = li.link();
			}
		}

		return Double.NaN;
	}

	@Override
	public void listValues(NumericValueListener listener)
	{
		for (VehicleTrack track : this.vehicleTracks.values())
		{
			for (VehicleTrack.Trip trip : track.getTrips())
			{
				float lastLinkEnterTime = Float.NaN;
				boolean hasLastLink = false;
				Link lastLink = null;

				VehicleTrack.LinkIterator li = trip.getLinksIterator();

				while (li.hasNext())
				{
					li.next();

					float linkEnterTime = li.linkEnterTime();

					if (hasLastLink)
					{
						double enterTime = lastLinkEnterTime;
						double leaveTime = linkEnterTime;
						double travelTime = leaveTime - enterTime;
						double speed = Double.NaN;

						Link link = lastLink;

						// Pairs with no usable travel time are skipped, not reported as NaN.
						if (link != null && Double.isFinite(travelTime) && travelTime > 0)
						{
							speed = link.getLength() / travelTime;

							// A false return from the listener stops the whole listing across all
							// tracks.
							if (!listener.addValue(speed, 1.0))
							{
								return;
							}
						}
					}

					lastLink = li.link();
					lastLinkEnterTime = linkEnterTime;
					hasLastLink = true;
				}
			}
		}
	}

	@Override
	public NumericColorMapping getDefaultColorRamp()
	{
		NumericColorMapping colorRamp = new NumericColorMapping();

		// Three colour stops at 0, 10 and 30, matching the float mapping's breakpoints.
		colorRamp.addColor(   0, 255, 0, 0);
		colorRamp.addColor(  10, 255, 255, 0);
		colorRamp.addColor(  30, 0, 255, 0);

		return colorRamp;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping()
	{
		NumericFloatMapping m = new NumericFloatMapping();

		m.addMapping(0,        1);
		m.addMapping(10,        2);
		m.addMapping(30,        3);

		return m;
	}

	@Override
	public boolean isRemovable()
	{
		return false;
	}

	@Override
	public void remove()
	{
	}
}

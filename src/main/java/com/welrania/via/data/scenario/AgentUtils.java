/*
 * Works out where an agent or vehicle is at a given time. An agent in an activity sits at that
 * activity's position. A walking leg, one without vehicle usages, is placed by straight-line
 * interpolation between the activities around it. Otherwise the agent follows the vehicle it uses
 * at that time. A vehicle's point is found by locating the link it is on within the active trip,
 * and the fraction of that link covered is turned into coordinates by the link itself.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.network.Link;
import com.welrania.via.utils.TimeUtils;

import java.util.List;

public class AgentUtils
{
	private AgentUtils()
	{
	}

	public static FloatCoord getPosition(final Agent agent, float time, Scenario scenario)
	{
		return getPosition(agent, time, scenario, 0f);
	}

	public static FloatCoord getPosition(final Agent agent, float time, final Scenario scenario, final float offset)
	{
		Activity activity = agent.getActivity(time);

		if (activity != null)
		{
			return new FloatCoord(activity.getX(), activity.getY());
		}
		else
		{
			Leg leg = agent.getLeg(time);

			if (leg != null)
			{
				// Pedestrian?
				List<Leg.VehicleUsage> vehUsages = leg.getVehicleUsages();
				// A leg without vehicle usages is treated as a walk between two activities.
				if (vehUsages.isEmpty())
				{
					Activity previousActivity = agent.getActivityAtOrBefore(time, true);
					Activity nextActivity = agent.getActivityAtOrAfter(time, true);
					return getInterpolatedLocation(previousActivity, time, nextActivity);
				}
				else
				{
					Leg.VehicleUsage vehUsage = leg.getVehicleUsage(time);

					// If the leg uses vehicles but none at this time, the method ends with null.
					if (vehUsage != null)
					{
						Id vehId = vehUsage.getVehicleId();
						return getVehiclePosition(vehId, time, scenario, offset);
					}
				}
			}
		}
		return null;
	}

	public static FloatCoord getInterpolatedLocation(Activity previousActivity, float time, Activity nextActivity)
	{
		if (previousActivity == null && nextActivity == null)
		{
			return null;
		}
		else if (previousActivity == null)
		{
			return new FloatCoord(nextActivity.getX(), nextActivity.getY());
		}
		else if (nextActivity == null)
		{
			return new FloatCoord(previousActivity.getX(), previousActivity.getY());
		}
		else
		{
			// Previous activity ending at 100 at (0,0) and next starting at 200 at (10,20), time
			// 150: fraction 0.5, giving (5,10).
			double fraction = (time - previousActivity.getEndTime()) / (nextActivity.getStartTime() - previousActivity.getEndTime());
			return new FloatCoord(
					previousActivity.getX() + (fraction * (nextActivity.getX() - previousActivity.getX())),
					previousActivity.getY() + (fraction * (nextActivity.getY() - previousActivity.getY())));
		}
	}

	public static FloatCoord getVehiclePosition(Id vehicleId, float time, final Scenario scenario)
	{
		return getVehiclePosition(vehicleId, time, scenario, 0.0f);
	}

	public static FloatCoord getVehiclePosition(Id vehicleId, float time, final Scenario scenario, final float offset)
	{
		final VehicleTrack vehicle = scenario.vehicleTracks().get(vehicleId);

		return getVehiclePosition(vehicle, time, scenario, offset);
	}

	public static FloatCoord getVehiclePosition(final VehicleTrack vehicle, float time, final Scenario scenario, final float offset)
	{
		if (vehicle != null)
		{
			// Detailed link geometry is used only when a network layer exists and its network
			// turns link details on.
			boolean useDetailedGeometry = scenario.getNetworkLayer() != null && scenario.getNetworkLayer().getNetwork().useLinkDetails();

			for (VehicleTrack.Trip trip : vehicle.getTrips())
			{
				if (TimeUtils.isTimeInTimewindow(trip.getStartTime(), time, trip.getEndTime()))
				{
					float enterTime = Float.NaN;
					Link link = null;

					boolean firstLink = true;

					VehicleTrack.LinkIterator li = trip.getLinksIterator();

					while (li.hasNext())
					{
						li.next();

						float leaveTime = li.linkEnterTime();

						// the vehicle is on the previous link when the next link is entered at or after the given time
						if (leaveTime >= time && !firstLink)
						{
							double f = 1.0d;

							// A parking that starts before the next link entry cuts the end of
							// this link short. A NaN parking time fails the comparison and so
							// changes nothing.
							float nextParking = getNextParkingStartTime(vehicle, time);
							if (nextParking < leaveTime)
							{
								leaveTime = nextParking;
							}

							if (!Float.isNaN(enterTime))
							{
								// Entered at 100, left at 140, time 110: f = 0.25 of the link.
								f = (time - enterTime) / (leaveTime - enterTime);
							}

							return getPositionOnLink(link, f, offset, useDetailedGeometry);
						}

						firstLink = false;
						enterTime = leaveTime;
						link = li.link();
					}

					// After the last link entry the vehicle is on its final link until the trip
					// ends or it parks.
					double leaveTime = trip.getEndTime();
					float nextParking = getNextParkingStartTime(vehicle, time);
					if (nextParking < leaveTime)
					{
						leaveTime = nextParking;
					}

					double f = 1.0d;

					if (!Float.isNaN(enterTime))
					{
						f = (time - enterTime) / (leaveTime - enterTime);
					}

					return getPositionOnLink(link, f, offset, useDetailedGeometry);
				}
			}
		}

		return null;
	}

	public static float getNextParkingStartTime(final VehicleTrack vehicle, float time)
	{
		final VehicleTrack.Parking p = vehicle.getParkingAtOrAfter(time);

		if (p == null)
		{
			return Float.NaN;
		}
		else
		{
			return p.getStartTime();
		}
	}

	private static FloatCoord getPositionOnLink(Link link, double fraction, final float offset, boolean useDetailedGeometry)
	{
		if (link == null)
		{
			return null;
		}

		// Only values above 1 are capped, keeping a late time at the link end.
		double f = fraction > 1.0d ? 1.0d : fraction;

		final Link.Position pos = new Link.Position();
		link.calcPositionOnLink(f, pos, offset, useDetailedGeometry);

		return new FloatCoord(pos.x, pos.y);
	}
}

package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.pt.analysis.raptor.RaptorData.InitialStop;
import com.welrania.mistam.pt.analysis.raptor.RaptorRoute.RoutePart;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordUtils;

import java.util.Collections;
import java.util.List;

/**
 * Routes between two points: walks to the stops near the start, rides with transfers to the stops near
 * the end and walks on to the end point.
 */
public class Raptor {

	private final RaptorCore core;

	public Raptor(final RaptorCore core) {
		this.core = core;
	}

	/**
	 * @param depTime seconds after midnight at which the journey starts at {@code from}
	 * @return the best transit connection; a single walk from {@code from} to {@code to} if no transit
	 *         connection exists or walking all the way arrives no later
	 */
	public RaptorRoute calcRoute(final Coord from, final Coord to, final double depTime, final RaptorParameters params) {
		RaptorData data = this.core.getData();
		// Both lists are empty only for a schedule without stops; the core then finds nothing and
		// the walk is returned.
		List<InitialStop> access = data.findNearbyStops(from);
		List<InitialStop> egress = data.findNearbyStops(to);
		RaptorRoute route = this.core.calcRoute(access, egress, depTime, params);

		double distance = CoordUtils.calcDistance(from, to);
		// For example, 600 m at 1.2 m/s arrives 500 s after depTime.
		double walkArrival = depTime + distance / data.config.beelineWalkSpeed;
		if (route != null) {
			List<RoutePart> parts = route.getParts();
			// The last part is the egress walk, so its arrival is the arrival at the end point; on
			// a tie, walking is returned.
			if (parts.get(parts.size() - 1).arrivalTime < walkArrival) {
				return route;
			}
		}
		// A walk with no stops, line or route; its public transport departure time is undefined.
		return new RaptorRoute(Collections.singletonList(new RoutePart(null, null, null, null, null, depTime,
				Time.getUndefinedTime(), walkArrival, distance)));
	}

}

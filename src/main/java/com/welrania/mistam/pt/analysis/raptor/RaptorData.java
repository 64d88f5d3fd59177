package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.data.network.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The schedule in the form the router searches: stops and routes numbered, departures sorted, and the
 * walking transfers between nearby stops computed once.
 */
public class RaptorData {

	private static final Logger log = LogManager.getLogger(RaptorData.class);

	final RaptorStaticConfig config;
	final TransitStopFacility[] stops;
	final RRoute[] routes;
	/** per stop: pairs of route index and position of the stop in that route */
	final int[][] routeStopsAtStop;
	/** per stop: the stops reachable by a walking transfer */
	final Transfer[][] transfers;

	private RaptorData(final RaptorStaticConfig config, final TransitStopFacility[] stops, final RRoute[] routes,
			final int[][] routeStopsAtStop, final Transfer[][] transfers) {
		this.config = config;
		this.stops = stops;
		this.routes = routes;
		this.routeStopsAtStop = routeStopsAtStop;
		this.transfers = transfers;
	}

	/**
	 * Prepares the schedule for routing. Walking distances are beeline distances between the stops'
	 * coordinates, so the network is not needed and may be {@code null}.
	 */
	public static RaptorData create(final TransitSchedule schedule, final RaptorStaticConfig config,
			final Network network) {
		// A stop's index is its position in this array; routes, transfers and the per-stop tables
		// all use these indices.
		TransitStopFacility[] stops = schedule.getFacilities().toArray(new TransitStopFacility[0]);
		Map<Id, Integer> stopIndices = new HashMap<>();
		for (int i = 0; i < stops.length; i++) {
			stopIndices.put(stops[i].getId(), i);
		}

		List<RRoute> routes = new ArrayList<>();
		List<List<int[]>> atStop = new ArrayList<>();
		for (int i = 0; i < stops.length; i++) {
			atStop.add(new ArrayList<>());
		}
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				List<TransitRouteStop> routeStops = route.getStops();
				// a route needs two stops and a departure to carry anybody
				if (routeStops.size() < 2 || route.getNumberOfDepartures() == 0) {
					continue;
				}
				RRoute r = new RRoute(line, route, stopIndices);
				int routeIndex = routes.size();
				routes.add(r);
				for (int pos = 0; pos < r.stopIndices.length; pos++) {
					// A stop served twice by the same route gets one pair per position.
					atStop.get(r.stopIndices[pos]).add(new int[] { routeIndex, pos });
				}
			}
		}
		int[][] routeStopsAtStop = new int[stops.length][];
		for (int i = 0; i < stops.length; i++) {
			List<int[]> list = atStop.get(i);
			// Route index at even, position at odd entries: [3, 0, 7, 5] means route 3 at position
			// 0 and route 7 at position 5.
			int[] pairs = new int[list.size() * 2];
			for (int j = 0; j < list.size(); j++) {
				pairs[2 * j] = list.get(j)[0];
				pairs[2 * j + 1] = list.get(j)[1];
			}
			routeStopsAtStop[i] = pairs;
		}

		Transfer[][] transfers = calcTransfers(stops, config);
		log.info("Raptor data: " + stops.length + " stops, " + routes.size() + " routes.");
		return new RaptorData(config, stops, routes.toArray(new RRoute[0]), routeStopsAtStop, transfers);
	}

	/**
	 * Connects every pair of different stops not farther apart than the walk connection distance. The
	 * stops are swept in the order of their x-coordinate, so only stops within that distance in x are
	 * compared.
	 */
	private static Transfer[][] calcTransfers(final TransitStopFacility[] stops, final RaptorStaticConfig config) {
		double maxDist = config.beelineWalkConnectionDistance;
		Integer[] byX = new Integer[stops.length];
		for (int i = 0; i < stops.length; i++) {
			byX[i] = i;
		}
		// Sorting by x lets the inner loop stop at the first stop too far away in x.
		Arrays.sort(byX, Comparator.comparingDouble(i -> stops[i].getCoord().getX()));
		List<List<Transfer>> lists = new ArrayList<>();
		for (int i = 0; i < stops.length; i++) {
			lists.add(new ArrayList<>());
		}
		for (int a = 0; a < byX.length; a++) {
			Coord ca = stops[byX[a]].getCoord();
			for (int b = a + 1; b < byX.length; b++) {
				Coord cb = stops[byX[b]].getCoord();
				// Every later stop is at least as far away in x. This relies on the distance never
				// being less than the x difference.
				if (cb.getX() - ca.getX() > maxDist) {
					break;
				}
				double dist = CoordUtils.calcDistance(ca, cb);
				// Inclusive: stops exactly maxDist apart are connected.
				if (dist <= maxDist) {
					double walkTime = dist / config.beelineWalkSpeed;
					// Each pair is found once and added in both directions; a stop never gets a
					// transfer to itself.
					lists.get(byX[a]).add(new Transfer(byX[b], walkTime, dist));
					lists.get(byX[b]).add(new Transfer(byX[a], walkTime, dist));
				}
			}
		}
		Transfer[][] transfers = new Transfer[stops.length][];
		for (int i = 0; i < stops.length; i++) {
			transfers[i] = lists.get(i).toArray(new Transfer[0]);
		}
		return transfers;
	}

	/**
	 * The stops within the access/egress search radius of the given point; if there is none, the
	 * nearest stop. Empty only if the schedule has no stops.
	 */
	List<InitialStop> findNearbyStops(final Coord coord) {
		List<InitialStop> result = new ArrayList<>();
		int nearest = -1;
		double nearestDist = Double.POSITIVE_INFINITY;
		for (int i = 0; i < this.stops.length; i++) {
			double dist = CoordUtils.calcDistance(coord, this.stops[i].getCoord());
			// Inclusive radius; every stop within it is returned, not only the nearest.
			if (dist <= this.config.accessEgressSearchRadius) {
				result.add(new InitialStop(i, dist / this.config.beelineWalkSpeed, dist));
			}
			// The nearest stop is tracked over all stops but used only when none lies within the
			// radius.
			if (dist < nearestDist) {
				nearestDist = dist;
				nearest = i;
			}
		}
		if (result.isEmpty() && nearest >= 0) {
			result.add(new InitialStop(nearest, nearestDist / this.config.beelineWalkSpeed, nearestDist));
		}
		return result;
	}

	/**
	 * A transit route with its stops as indices and its departures sorted by time. Offsets that the
	 * schedule leaves undefined are taken from the other offset of the same stop; a stop with neither
	 * has NaN offsets and is neither boarded nor alighted at.
	 */
	static final class RRoute {
		final TransitLine line;
		final TransitRoute route;
		final int[] stopIndices;
		final double[] arrivalOffsets;
		final double[] departureOffsets;
		final Departure[] departures;
		final double[] departureTimes;

		RRoute(final TransitLine line, final TransitRoute route, final Map<Id, Integer> stopIndices) {
			this.line = line;
			this.route = route;
			List<TransitRouteStop> routeStops = route.getStops();
			int n = routeStops.size();
			this.stopIndices = new int[n];
			this.arrivalOffsets = new double[n];
			this.departureOffsets = new double[n];
			for (int i = 0; i < n; i++) {
				TransitRouteStop stop = routeStops.get(i);
				// Every route stop's facility must be among the schedule's facilities; otherwise
				// the lookup gives null and unboxing it throws.
				this.stopIndices[i] = stopIndices.get(stop.getStopFacility().getId());
				double arr = stop.getArrivalOffset();
				double dep = stop.getDepartureOffset();
				boolean hasArr = !Time.isUndefinedtime(arr);
				boolean hasDep = !Time.isUndefinedtime(dep);
				// For example, an undefined arrival with departure 300 gives both offsets 300.
				this.arrivalOffsets[i] = hasArr ? arr : (hasDep ? dep : Double.NaN);
				this.departureOffsets[i] = hasDep ? dep : (hasArr ? arr : Double.NaN);
			}
			this.departures = route.getDepartures().toArray(new Departure[0]);
			// Index order must be time order: the binary search below and the trip comparison in
			// RaptorCore rely on it.
			Arrays.sort(this.departures, Comparator.comparingDouble(Departure::getDepartureTime));
			this.departureTimes = new double[this.departures.length];
			for (int i = 0; i < this.departures.length; i++) {
				this.departureTimes[i] = this.departures[i].getDepartureTime();
			}
		}

		/**
		 * @return the index of the first departure leaving the stop at the given position at or after
		 *         the given time, or -1 if there is none
		 */
		int findDeparture(final int pos, final double time) {
			// Converts the time at this stop to a time at the first stop; e.g. ready at 29400 with
			// offset 600 looks for departures from 28800.
			double firstStopTime = time - this.departureOffsets[pos];
			int idx = Arrays.binarySearch(this.departureTimes, firstStopTime);
			if (idx < 0) {
				// The insertion point is the first later departure; it equals the length when
				// there is none.
				idx = -idx - 1;
			} else {
				// several departures at the same time: take the first of them
				while (idx > 0 && this.departureTimes[idx - 1] == firstStopTime) {
					idx--;
				}
			}
			return idx < this.departureTimes.length ? idx : -1;
		}
	}

	static final class Transfer {
		final int toStop;
		final double walkTime;
		final double distance;

		Transfer(final int toStop, final double walkTime, final double distance) {
			this.toStop = toStop;
			this.walkTime = walkTime;
			this.distance = distance;
		}
	}

	/** A stop where a connection is entered or left, with the walk between it and the point. */
	static final class InitialStop {
		final int stop;
		final double walkTime;
		final double distance;

		InitialStop(final int stop, final double walkTime, final double distance) {
			this.stop = stop;
			this.walkTime = walkTime;
			this.distance = distance;
		}
	}

}

package com.welrania.mistam.pt.analysis.raptor;

import com.welrania.mistam.pt.analysis.raptor.RaptorData.InitialStop;
import com.welrania.mistam.pt.analysis.raptor.RaptorData.RRoute;
import com.welrania.mistam.pt.analysis.raptor.RaptorData.Transfer;
import com.welrania.mistam.pt.analysis.raptor.RaptorRoute.RoutePart;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.CoordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

/**
 * The round-based earliest-arrival search (RAPTOR): round k finds the earliest arrivals with k vehicles.
 * An arrival is only kept where it is earlier than any found with fewer vehicles, so the rounds give
 * the connections that trade transfers against arrival time. Of these, the one with the least arrival
 * time plus transfer penalty is returned.
 */
public class RaptorCore {

	private final RaptorData data;

	public RaptorCore(final RaptorData data) {
		this.data = data;
	}

	RaptorData getData() {
		return this.data;
	}

	/**
	 * @param access the stops the start point can walk to
	 * @param egress the stops from which the end point can be walked to
	 * @param depTime the time the journey starts at the start point, seconds after midnight
	 * @return the best connection found, or {@code null} if no vehicle connects an access and an egress
	 *         stop
	 */
	RaptorRoute calcRoute(final List<InitialStop> access, final List<InitialStop> egress, final double depTime,
			final RaptorParameters params) {
		int nStops = this.data.stops.length;
		double minTransferTime = this.data.config.minimalTransferTime;

		// Indexed by stop; a stop listed twice in egress keeps the last entry.
		InitialStop[] egressAtStop = new InitialStop[nStops];
		for (InitialStop e : egress) {
			egressAtStop[e.stop] = e;
		}

		// Kept over all rounds, so a round only records an arrival or ready time that beats every
		// earlier round.
		double[] bestArrival = new double[nStops];
		double[] bestReady = new double[nStops];
		Arrays.fill(bestArrival, Double.POSITIVE_INFINITY);
		Arrays.fill(bestReady, Double.POSITIVE_INFINITY);

		// round 0: walk from the start point to the access stops
		ReadyLabel[] ready = new ReadyLabel[nStops];
		BitSet marked = new BitSet(nStops);
		for (InitialStop a : access) {
			double t = depTime + a.walkTime;
			// A stop listed twice in access keeps the shorter walk.
			if (t < bestReady[a.stop]) {
				bestReady[a.stop] = t;
				ready[a.stop] = new ReadyLabel(t, null, -1, a.walkTime, a.distance, a);
				marked.set(a.stop);
			}
		}

		double bestDestinationArrival = Double.POSITIVE_INFINITY;
		ArrivalLabel bestLabel = null;
		InitialStop bestEgress = null;
		double bestCost = Double.POSITIVE_INFINITY;

		// Each round adds one vehicle. The loop ends once a round improves no ready time, since
		// only those stops are marked.
		for (int round = 1; !marked.isEmpty(); round++) {
			ArrivalLabel[] arrivals = new ArrivalLabel[nStops];
			BitSet arrived = new BitSet(nStops);

			// the earliest position at which each route is reached by a stop marked in the last round
			int[] firstPos = new int[this.data.routes.length];
			// Routes not reached keep MAX_VALUE but are never read, as only routes in routesToScan
			// are scanned.
			Arrays.fill(firstPos, Integer.MAX_VALUE);
			BitSet routesToScan = new BitSet(this.data.routes.length);
			for (int s = marked.nextSetBit(0); s >= 0; s = marked.nextSetBit(s + 1)) {
				int[] pairs = this.data.routeStopsAtStop[s];
				for (int i = 0; i < pairs.length; i += 2) {
					routesToScan.set(pairs[i]);
					// Scanning starts at the earliest reached position; no stop before it can be
					// boarded this round.
					firstPos[pairs[i]] = Math.min(firstPos[pairs[i]], pairs[i + 1]);
				}
			}

			for (int r = routesToScan.nextSetBit(0); r >= 0; r = routesToScan.nextSetBit(r + 1)) {
				RRoute route = this.data.routes[r];
				int trip = -1;
				int boardPos = -1;
				ReadyLabel boardLabel = null;
				for (int pos = firstPos[r]; pos < route.stopIndices.length; pos++) {
					int s = route.stopIndices[pos];
					// The arrival is checked before boarding at the same position, so a stop is
					// not reached by the vehicle boarded there. A NaN offset means the vehicle
					// cannot be left here.
					if (trip >= 0 && !Double.isNaN(route.arrivalOffsets[pos])) {
						double t = route.departureTimes[trip] + route.arrivalOffsets[pos];
						// An arrival no earlier than the best found at the end point cannot lead
						// to an earlier one there.
						if (t < bestArrival[s] && t < bestDestinationArrival) {
							bestArrival[s] = t;
							arrivals[s] = new ArrivalLabel(t, route, trip, boardPos, pos, boardLabel);
							arrived.set(s);
						}
					}
					ReadyLabel rl = ready[s];
					// The last position is never boarded because nothing follows it; a NaN
					// departure offset means no boarding.
					if (rl != null && pos < route.stopIndices.length - 1 && !Double.isNaN(route.departureOffsets[pos])) {
						// switch to an earlier vehicle if one can be caught here
						if (trip < 0 || rl.time <= route.departureTimes[trip] + route.departureOffsets[pos]) {
							int d = route.findDeparture(pos, rl.time);
							// Departures are sorted by time, so a smaller index is an earlier
							// trip.
							if (d >= 0 && (trip < 0 || d < trip)) {
								trip = d;
								boardPos = pos;
								boardLabel = rl;
							}
						}
					}
				}
			}

			// the connections ending in this round
			for (int s = arrived.nextSetBit(0); s >= 0; s = arrived.nextSetBit(s + 1)) {
				InitialStop e = egressAtStop[s];
				if (e != null) {
					double t = arrivals[s].time + e.walkTime;
					bestDestinationArrival = Math.min(bestDestinationArrival, t);
					// Round k used k vehicles and k - 1 transfers; e.g. arrival 36000 s with a 300
					// s penalty in round 3 costs 36600.
					double cost = t + params.getTransferPenalty() * (round - 1);
					// Strict comparison: on equal cost the connection from the earlier round, with
					// fewer transfers, is kept.
					if (cost < bestCost) {
						bestCost = cost;
						bestLabel = arrivals[s];
						bestEgress = e;
					}
				}
			}

			// change vehicles at the same stop or walk to a nearby one
			ReadyLabel[] nextReady = new ReadyLabel[nStops];
			BitSet nextMarked = new BitSet(nStops);
			for (int s = arrived.nextSetBit(0); s >= 0; s = arrived.nextSetBit(s + 1)) {
				ArrivalLabel a = arrivals[s];
				// Even staying at the same stop takes the minimal transfer time before the next
				// boarding.
				double t = a.time + minTransferTime;
				if (t < bestReady[s]) {
					bestReady[s] = t;
					// fromStop is the stop itself, which tells createRoute not to add a walk.
					nextReady[s] = new ReadyLabel(t, a, s, 0, 0, null);
					nextMarked.set(s);
				}
				for (Transfer transfer : this.data.transfers[s]) {
					// A walk shorter than the minimal transfer time still takes that time; e.g. a
					// 60 s walk with a 120 s minimum is ready 120 s after arrival.
					t = a.time + Math.max(transfer.walkTime, minTransferTime);
					if (t < bestReady[transfer.toStop]) {
						bestReady[transfer.toStop] = t;
						nextReady[transfer.toStop] = new ReadyLabel(t, a, s, transfer.walkTime, transfer.distance, null);
						nextMarked.set(transfer.toStop);
					}
				}
			}
			// Only stops improved in this round are marked, so the next round scans only the
			// routes through them.
			ready = nextReady;
			marked = nextMarked;
		}

		if (bestLabel == null) {
			return null;
		}
		return createRoute(bestLabel, bestEgress, depTime);
	}

	private RaptorRoute createRoute(final ArrivalLabel last, final InitialStop egress, final double depTime) {
		TransitStopFacility[] stops = this.data.stops;
		List<RoutePart> parts = new ArrayList<>();
		// Parts are collected from the end point backwards and reversed before returning.
		parts.add(new RoutePart(stops[egress.stop], null, null, null, null, last.time, Time.getUndefinedTime(),
				last.time + egress.walkTime, egress.distance));
		ArrivalLabel a = last;
		while (a != null) {
			RRoute route = a.route;
			int boardStop = route.stopIndices[a.boardPos];
			int alightStop = route.stopIndices[a.alightPos];
			double distance = 0;
			// Sums the beeline between consecutive stops of the ride, not the distance from
			// boarding to alighting stop.
			for (int pos = a.boardPos; pos < a.alightPos; pos++) {
				distance += CoordUtils.calcDistance(stops[route.stopIndices[pos]].getCoord(),
						stops[route.stopIndices[pos + 1]].getCoord());
			}
			double vehicleDepTime = route.departureTimes[a.trip] + route.departureOffsets[a.boardPos];
			ReadyLabel rl = a.boardLabel;
			// the passenger is at the boarding stop after the access walk, the arrival there, or the transfer walk
			double readyAtStop = rl.previous == null ? rl.time : rl.previous.time + rl.walkTime;
			parts.add(new RoutePart(stops[boardStop], stops[alightStop], route.route.getTransportMode(), route.line,
					route.route, readyAtStop, vehicleDepTime, a.time, distance));
			if (rl.previous == null) {
				InitialStop access = rl.access;
				parts.add(new RoutePart(null, stops[access.stop], null, null, null, depTime, Time.getUndefinedTime(),
						depTime + access.walkTime, access.distance));
			} else if (rl.fromStop != boardStop) {
				parts.add(new RoutePart(stops[rl.fromStop], stops[boardStop], null, null, null, rl.previous.time,
						Time.getUndefinedTime(), rl.previous.time + rl.walkTime, rl.distance));
			}
			a = rl.previous;
		}
		Collections.reverse(parts);
		return new RaptorRoute(parts);
	}

	/** Arrival at a stop by vehicle. */
	private static final class ArrivalLabel {
		final double time;
		final RRoute route;
		/**
		 * Index into the route's sorted departureTimes, not into the schedule's order of
		 * departures.
		 */
		final int trip;
		final int boardPos;
		final int alightPos;
		final ReadyLabel boardLabel;

		ArrivalLabel(final double time, final RRoute route, final int trip, final int boardPos, final int alightPos,
				final ReadyLabel boardLabel) {
			this.time = time;
			this.route = route;
			this.trip = trip;
			this.boardPos = boardPos;
			this.alightPos = alightPos;
			this.boardLabel = boardLabel;
		}
	}

	/**
	 * The time from which a vehicle can be boarded at a stop, reached either from the start point
	 * ({@code previous == null}) or after a vehicle arrival at {@code fromStop} (the same stop or a
	 * walking transfer).
	 */
	private static final class ReadyLabel {
		final double time;
		final ArrivalLabel previous;
		final int fromStop;
		final double walkTime;
		final double distance;
		final InitialStop access;

		ReadyLabel(final double time, final ArrivalLabel previous, final int fromStop, final double walkTime,
				final double distance, final InitialStop access) {
			this.time = time;
			this.previous = previous;
			this.fromStop = fromStop;
			this.walkTime = walkTime;
			this.distance = distance;
			this.access = access;
		}
	}

}

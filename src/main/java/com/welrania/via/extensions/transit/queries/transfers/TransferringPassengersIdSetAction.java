/*
 * Finds the agents whose transit trips start, end or change vehicles at a chosen set of stops
 * within a time window, so they can become an agent group. calcIdSet creates a fresh
 * IdSetCalculator over the scenario's transit legs. The calculator walks each agent's legs in
 * order and tests every boundary between consecutive legs, including the one before the first leg
 * and the one after the last. handleTransfer decides each boundary and adds qualifying agents to
 * the calculator's id set. The action itself produces no query result.
 */
package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitUtils;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.utils.TimeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransferringPassengersIdSetAction implements QueryObjectAction {

	private final ViaModel model;
	private final Scenario scenario;

	public TransferringPassengersIdSetAction(final ViaModel model,
											 final Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}

	@Override
	public String getActionName() {
		return "Create Transferring Passengers Agent Group…";
	}

	@Override
	public boolean isSupported(final QueryObject object) {
		return true;
	}

	@Override
	public QueryResult doAction(final QueryObject object) {
		return null; // this action does not lead to any query result tab
	}

	/**
	 * A new calculator is built on each call, so ids from earlier queries never leak into this
	 * one; transitLine may be null to accept any line.
	 */
	protected Set<Id> calcIdSet(StopTransfers transfers, double fromTime, double toTime, String transitLine,
			boolean includeStarting, boolean includeEnding, boolean includeTransferring) {
		IdSetCalculator calc = new IdSetCalculator(scenario.transit(), transfers,
				fromTime, toTime,
				includeStarting, includeEnding, includeTransferring,
				transitLine);

		return calc.calculateSet();
	}

	private static class IdSetCalculator {

		/**
		 * Filled by handleTransfer and returned as is by calculateSet, so it belongs to a single
		 * calculation.
		 */
		private final Set<Id> ids = new HashSet<>();
		private final Transit transit;
		private final StopTransfers transfers;

		private final double startTime;
		private final double endTime;

		private final boolean includeStarting;
		private final boolean includeEnding;
		private final boolean includeTransferring;

		private final String selectedLine;

		IdSetCalculator(Transit transit, StopTransfers transfers,
						double startTime, double endTime,
						boolean includeStarting, boolean includeEnding, boolean includeTransferring,
						String selectedLine) {
			this.transit = transit;
			this.transfers = transfers;
			this.startTime = startTime;
			this.endTime = endTime;
			this.includeStarting = includeStarting;
			this.includeEnding = includeEnding;
			this.includeTransferring = includeTransferring;
			this.selectedLine = selectedLine;
		}

		Set<Id> calculateSet() {
			// if selector lists a line, then *only* consider that line

			Set<Id> stopIds = new HashSet<>();
			// Only stop ids are kept, so each boundary test is a hash lookup on the leg's facility
			// id.
			for (TransitStopFacility stop : transfers.getStops()) {
				stopIds.add(stop.getId());
			}

			for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
				boolean included = false;

				Id agentId = e.getKey();
				TransitLeg prevLeg = null;
				// prevLeg is null on the first pass, so the first call can only match boarding
				// into the first leg.
				for (TransitLeg leg : e.getValue()) {
					// handle transfer from prev to leg
					included = handleTransfer(agentId, prevLeg, leg, stopIds);

					// One qualifying boundary is enough for an agent, so later boundaries are
					// skipped.
					if (included) {
						break;
					}

					prevLeg = leg;
				}

				// With an empty leg list prevLeg stays null, and this call matches nothing.
				if (!included) {
					// handle transfer from prev to null (last part of trip after last transit leg)
					handleTransfer(agentId, prevLeg, null, stopIds);
				}
			}

			return ids;
		}

		private boolean handleTransfer(Id agentId, TransitLeg fromLeg, TransitLeg toLeg, Collection<Id> stopIds) {
			// if first leg, fromLeg==null, if last leg, toLeg==null
			boolean isExitAtStop = fromLeg != null && stopIds.contains(fromLeg.getLeavingStopFacilityId(transit));
			boolean isEnterAtStop = toLeg != null && stopIds.contains(toLeg.getBoardingStopFacilityId(transit));

			// Leaving is timed by the leg's end time and entering by its boarding time, both
			// against the same window.
			boolean isExitAtTime = fromLeg != null && TimeUtils.isTimeInTimewindow(startTime, fromLeg.endTime, endTime);
			boolean isEnterAtTime = toLeg != null && TimeUtils.isTimeInTimewindow(startTime, toLeg.boardingTime, endTime);

			boolean include = false;
			if ((isExitAtStop && isExitAtTime) || // exiting the transit system during queried time
					(isEnterAtStop && isEnterAtTime)) { // entering the transit system during queried time

				// TransitUtils.isNewTrip decides whether the two legs form one trip, which
				// separates passengers who start or end here from those who transfer.
				boolean isNewLeg = TransitUtils.isNewTrip(fromLeg, toLeg);

				Id fromLineId = fromLeg == null ? null : fromLeg.lineId;
				Id toLineId = toLeg == null ? null : toLeg.lineId;

				// && binds tighter than ||, so there are three alternatives. The stop tests here
				// carry no time check, because the enclosing condition already required one side
				// to match in time. Example: leave at a chosen stop at 08:10 and board there at
				// 08:15, with a window of 08:00–09:00; if isNewLeg is false, includeTransferring
				// alone decides.
				include =
						includeStarting && isNewLeg && isEnterAtStop ||
								includeEnding && isNewLeg && isExitAtStop ||
								includeTransferring && !isNewLeg;

				if (include && selectedLine != null) {
					String fromLine = fromLineId == null ? null : fromLineId.toString();
					String toLine = toLineId == null ? null : toLineId.toString();
					// Line ids are compared as strings, and a null side never equals selectedLine.
					if (!selectedLine.equals(fromLine) && !selectedLine.equals(toLine)) {
						// neither leg uses the line we are interested in
						include = false;
					}
				}

				if (include) {
					ids.add(agentId);
				}
			}

			return include;
		}

	}

}

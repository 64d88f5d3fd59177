/*
 * Collects the ids of agents who rode a transit line, or only one of its routes, within a time
 * window. doAction opens a dialog and passes it this action; on confirmation the dialog calls one
 * of the calcIdSet variants, which scan the scenario's transit legs agent by agent.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PassengersIdSetAction implements QueryObjectAction {

	private final ViaModel model;
	private final Scenario scenario;

	public PassengersIdSetAction(ViaModel model, Scenario scenario) {
		super();
		this.model = model;
		this.scenario = scenario;
	}

	@Override
	public String getActionName() {
		return "Create Passengers Agent Group\u2026";
	}

	@Override
	public boolean isSupported(QueryObject object) {
		// Accepts every object; doAction then ignores anything that is not a TransitRouteObject.
		return true;
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if(object instanceof TransitRouteObject) {
			TransitRouteObject r = (TransitRouteObject) object;
			PassengersIdSetActionDialog dlg = new PassengersIdSetActionDialog(model, this);
			dlg.setup(r);
			dlg.setVisible(true);
		}
		// Always null; the dialog builds and registers the group itself.
		return null;
	}

	/**
	 * An agent qualifies if any leg on the line boards before toTime and ends at or after
	 * fromTime; a leg from 28800 to 30600 matches a 29700 to 32400 window but not one ending at
	 * 28800.
	 */
	protected Set<Id> calcIdSet(TransitLine line, double fromTime, double toTime) {
		Set<Id> idSet = new HashSet<Id>();
		Transit transit = scenario.transit();
		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			Id agentId = e.getKey();
			List<TransitLeg> legs = e.getValue();
			for (TransitLeg leg : legs) {
				if (leg.lineId.equals(line.getId()) && leg.boardingTime < toTime && leg.endTime >= fromTime ) {
					idSet.add(agentId);
					// One matching leg is enough, so the agent's remaining legs are skipped.
					break;
				}
			}
		}
		
		return idSet;
	}	
	
	protected Set<Id> calcIdSet(TransitLine line, TransitRoute route, double fromTime, double toTime) {
		Set<Id> idSet = new HashSet<Id>();
		Transit transit = scenario.transit();
		for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
			Id agentId = e.getKey();
			List<TransitLeg> legs = e.getValue();
			for (TransitLeg leg : legs) {
				// Same overlap test as the line-only variant, but the leg's route id must also
				// match.
				if (leg.lineId.equals(line.getId()) && leg.routeId.equals(route.getId()) && leg.boardingTime < toTime && leg.endTime >= fromTime ) {
					idSet.add(agentId);
					break;
				}
			}
		}
		
		return idSet;
	}

}

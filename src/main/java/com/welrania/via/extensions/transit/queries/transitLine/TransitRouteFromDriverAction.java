/*
 * Query action that, for an agent driving a transit vehicle at the current simulation time, opens
 * a TransitLineDetail for the line and route that driver serves. isSupported and doAction each
 * look up the driver's transit assignment at the model's current time, so whether the action
 * applies depends on the time. The line comes from the constructor's layer, while the detail is
 * bound to the first model layer sharing that schedule instance.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class TransitRouteFromDriverAction implements QueryObjectAction {

	private final ViaModel model;
	private final Transit transit;
	private final TransitScheduleLayer transitLayer;

	public TransitRouteFromDriverAction(ViaModel model, Transit transit, TransitScheduleLayer transitLayer) {
		this.model = model;
		this.transit = transit;
		this.transitLayer = transitLayer;
	}

	@Override
	public String getActionName() {
		return "Transit Route";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof AgentQueryObject) {
			AgentQueryObject agent = (AgentQueryObject) object;
			float time = model.timeModel().getCurrentTime();
			// With no assignment at this time, there is no result.
			TransitAssignment data = transit.getTransitAssignmentForDriver(agent.getAgent().getId(), time);
			if (data == null) {
				return null;
			}
			TransitSchedule schedule = transitLayer.getSchedule();
			// The line is resolved in the schedule of the layer passed to the constructor.
			TransitLine line = schedule.getTransitLine(data.lineId);
			TransitScheduleLayer layer = null;
			// Takes the first layer in the model whose schedule is the very same instance,
			// compared with ==; if none matches, null is returned.
			for (TransitScheduleLayer l : model.getAllLayers(TransitScheduleLayer.class)) {
			  if (l.getSchedule() == schedule) {
			    layer = l;
			    break;
			  }
			}
			if (layer != null) {
			  TransitLineDetail detail = new TransitLineDetail(layer, line, model);
			  // The assignment's route id selects the route within the line.
			  detail.setSelectedRoute(line.getRoute(data.routeId));
			  return detail;
			}
		}
		return null;
	}

	/**
	 * Only agent objects that have a transit assignment at the current time are supported.
	 */
	@Override
	public boolean isSupported(QueryObject object) {
		if (object instanceof AgentQueryObject) {
			AgentQueryObject agent = (AgentQueryObject) object;
			float time = model.timeModel().getCurrentTime();
			TransitAssignment data = transit.getTransitAssignmentForDriver(agent.getAgent().getId(), time);
			return data != null;
		}
		return false;
	}

}

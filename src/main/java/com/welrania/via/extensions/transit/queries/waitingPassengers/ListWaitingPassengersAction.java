/*
 * Turns a ListWaitingPassengersObject into a ListWaitingPassengersQueryResult computed for the
 * model's current simulation time, using the transit layer given at construction.
 */
package com.welrania.via.extensions.transit.queries.waitingPassengers;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class ListWaitingPassengersAction implements QueryObjectAction {
	private final ViaModel model;
	private final TransitScheduleLayer transitLayer;

	public ListWaitingPassengersAction(final ViaModel model, final TransitScheduleLayer transitLayer) {
		this.model = model;
		this.transitLayer = transitLayer;
	}

	/**
	 * Accepts every object; the type check happens in doAction instead.
	 */
	@Override
	public boolean isSupported(final QueryObject object) {
		return true;
	}

	@Override
	public String getActionName() {
		return "List Waiting Passengers";
	}

	/**
	 * Objects of any other type yield null rather than a result.
	 */
	@Override
	public QueryResult doAction(final QueryObject object) {
		if (object instanceof ListWaitingPassengersObject) {
			final ListWaitingPassengersObject o = (ListWaitingPassengersObject) object;
			final float time = this.model.timeModel().getCurrentTime();

			return new ListWaitingPassengersQueryResult(this.model, this.transitLayer, o.getStop(), o.getRoute(), time);
		}

		return null;
	}
}

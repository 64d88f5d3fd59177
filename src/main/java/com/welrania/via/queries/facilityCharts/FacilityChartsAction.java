/*
 * Query action that opens the facility charts for a queried facility through the chart holder of
 * that facility's layer; other query objects are ignored, and the action always returns null.
 */
package com.welrania.via.queries.facilityCharts;

import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.facilities.FacilityObject;

public class FacilityChartsAction implements QueryObjectAction {


	@Override
	public String getActionName() {
		return "Facility Charts\u2026";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof FacilityObject) {
			FacilityObject fo = (FacilityObject) object;
			fo.getFacilitiesLayer().getFacilityCharts().show(fo);
		}
		return null;
	}

	public boolean isSupported(QueryObject object) {
		return true;
	}

}

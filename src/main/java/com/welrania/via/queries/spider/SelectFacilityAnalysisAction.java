/*
 * Query action that opens a facility link analysis for a picked query object. isSupported accepts
 * any object, but doAction returns a FacilitySpiderDrawer only for a FacilityObject, built on its
 * facilities layer's network layer, and null otherwise.
 */
package com.welrania.via.queries.spider;

import com.welrania.via.ViaModel;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.facilities.FacilityObject;

public class SelectFacilityAnalysisAction implements QueryObjectAction {
	private final ViaModel model;

	public SelectFacilityAnalysisAction(ViaModel model) {
		this.model = model;
	}


	public boolean isSupported(QueryObject object) {
		return true;
	}

	@Override
	public String getActionName() {
		return "Select Facility Analysis";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof FacilityObject) {
			FacilityObject o = (FacilityObject) object;
			return new FacilitySpiderDrawer(model, o.getFacility(), o.getFacilitiesLayer().getNetworkLayer());
		}
		return null;
	}
}

/*
 * Query action that opens the charts window for a transit route and returns the charts' query
 * result. The one-argument constructor leaves the parent frame null.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.extensions.transit.queries.transitLine.load.TransitRouteCharts;
import com.welrania.via.extensions.transit.queries.transitLine.load.TransitRouteChartsQueryResult;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.awt.Frame;

public class TransitRouteAnalysisAction implements QueryObjectAction {
	
	private final ViaModel model;
	private final Frame frame;
	
	public TransitRouteAnalysisAction(ViaModel model) {
		this(null, model);
	}
	
	public TransitRouteAnalysisAction(Frame frame, ViaModel model) {
		this.frame = frame;
		this.model = model;
	}
	
	@Override
	public boolean isSupported(QueryObject object) {
		return true;
	}
	
	@Override
	public String getActionName() {
		return "Transit Route Analysis…";
	}
	
	/**
	 * Builds TransitRouteCharts for the route object, makes it visible, then reads its query
	 * result once setVisible returns. For any other object type, or when the charts give no
	 * result, it returns null.
	 */
	@Override
	public QueryResult doAction(QueryObject object) {
		TransitRouteChartsQueryResult result = null;
		if (object instanceof TransitRouteObject) {
			TransitRouteObject route = (TransitRouteObject) object;
			TransitRouteCharts info = new TransitRouteCharts(model, route);
			info.setVisible(true);
			result = info.getTransitRouteChartsQueryResult();
		}
		return result;
	}
	
}

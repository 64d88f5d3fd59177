/*
 * Lists the transit routes whose network route uses a link picked in a query. doAction takes the
 * link id and walks every line and route in the schedule of the model's TransitScheduleLayer. It
 * collects a RouteInfo for each route that starts, ends or passes over that link. The list may be
 * empty, and it goes to a RoutesQueryResult together with the action manager, which the result
 * later passes on to its settings panel.
 */
package com.welrania.via.extensions.transit.queries.linesOnLink;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResult;

import java.util.ArrayList;
import java.util.List;

public class LinesOnLinkAction implements QueryObjectAction {

	private final ViaModel model;
	private final QueryObjectActionManager manager;

	public LinesOnLinkAction(ViaModel model, QueryObjectActionManager manager) {
		this.model = model;
		this.manager = manager;
	}

	@Override
	public String getActionName() {
		return "Transit Lines on Link";
	}

	@Override
	public boolean isSupported(QueryObject object) {
		// Every query object is accepted here; doAction itself returns null for any object that is
		// not a network link.
		return true;
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof NetworkLinkObject) {
			NetworkLinkObject linkObject = (NetworkLinkObject) object;
			TransitScheduleLayer layer = model.getLayer(TransitScheduleLayer.class);
			// With no transit schedule layer in the model there is nothing to search, so no result
			// is made.
			if (layer == null) return null;		
			
			TransitSchedule s = layer.getSchedule();
			Id linkId = linkObject.getLink().getId();
			
			List<RouteInfo> servingLines = new ArrayList<>();
			for (TransitLine line : s.getTransitLines()) {
				for (TransitRoute route : line.getRoutes()) {
					// Routes without a network route cannot match and are skipped.
					if (route.getRoute() != null) {
						if (linkId.equals(route.getRoute().getStartLinkId())) {
							servingLines.add(new RouteInfo(layer, line, route));
							// Each continue goes on with the next route of this line, so every
							// matching route is listed once.
							continue;
						} else if (linkId.equals(route.getRoute().getEndLinkId())) {
							servingLines.add(new RouteInfo(layer, line, route));
							continue;
						} else {
							// Neither end matched, so the link list is scanned, and break stops at
							// the first hit. A route starting on link A and ending on D is settled
							// by the start check when A is queried, before any scan.
							for (Id lId : route.getRoute().getLinkIds()) {
								if (linkId.equals(lId)) {
									servingLines.add(new RouteInfo(layer, line, route));
									break;
								}
							}
						}
					}
				}
			}
			return new RoutesQueryResult(manager, linkObject, servingLines);
		}	
		
		return null;
	}

}

/*
 * Finds a facility by typed id or by map position and returns a FacilitySpiderDrawer for it on the
 * given network layer. Lookup by id also zooms the view onto the facility, and quickQuery shows a
 * tooltip naming facilities near the pointer.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryResult;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * A query to search for a facility by its id and generate a link spider ({@link FacilitySpiderDrawer}) for this facility
 */
public class SelectFacilityAnalysisQuery extends AnalysisQuery {
	private final FacilitiesLayerImpl facilitiesLayer;

	public SelectFacilityAnalysisQuery(ViaModel model, FacilitiesLayerImpl facilitiesLayer, NetworkLayer networkLayer) {
		super(model, networkLayer);
		this.facilitiesLayer = facilitiesLayer;
	}

	public String getName() {
		return "Select Facility Analysis";
	}

	@Override
	QueryResult doQuery(String id) {
		// The id is tried as typed and, if no facility matches, again with surrounding whitespace
		// trimmed.
		QueryResult result = doFacilityQuery(Id.create(id));
		if (result == null) {
			result = doFacilityQuery(Id.create(id.trim()));
		}
		return result;
	}

	private QueryResult doFacilityQuery(Id facilityId) {
		Facility facility = this.facilitiesLayer.getFacilitiesDataset().getFacilities().getFacility(facilityId);
		if (facility == null) {
			return null;
		}

		double x = facility.getX();
		double y = facility.getY();

		// The zoom window's half-size is one five-hundredth of the layer's width: a layer 10000
		// units wide gives a 40 by 40 window centered on the facility, keeping the current view
		// angle.
		float ddx = (this.facilitiesLayer.getExtent().maxX - this.facilitiesLayer.getExtent().minX) / 500.0F;
		float ddy = ddx ;
		this.model.getView().zoomTo(x - ddx, y - ddy, x + ddx, y + ddy, this.model.getView().getAngle());
		return new FacilitySpiderDrawer(model, facility, this.networkLayer);
	}
	@Override
	public QueryResult doQuery(Position position) {
		// Without a facilities layer no facility can be found.
		if (facilitiesLayer == null) {
			return null;
		}

		float queryX = position.modelX;
		float queryY = position.modelY;
		Facility facility = this.facilitiesLayer.getNearestFacility(queryX, queryY);
		if (facility != null) {
			return new FacilitySpiderDrawer(model, facility, this.networkLayer);
		}
		return null;
	}

	public JComponent quickQuery(Position position) {
		if (facilitiesLayer == null) {
			return null;
		}

		float queryX = position.modelX;
		float queryY = position.modelY;
		Collection<Facility> facilities = facilitiesLayer.getAllNearestFacility(queryX, queryY);
		if (facilities != null && !facilities.isEmpty()) {
			Facility f = facilities.iterator().next();
			double dist = CoordUtils.calcDistance(queryX, queryY, f.getX(), f.getY());
			// The tolerance is 8 divided by the zoom level, so zooming in shrinks it; at zoom 2
			// the pointer must be within 4 model units. Only the first facility returned is
			// measured.
			double maxDist = 8.0F / model.getView().getZoomLevel();
			if (dist <= maxDist) {
				JToolTip tip = new JToolTip();
				if (facilities.size() == 1) {
					tip.setTipText("Facility " + f.getId());
				} else {
					// Several facilities give an HTML tooltip with one id per line.
					StringBuilder text = new StringBuilder("<html>Facilities");
					for (Facility factility : facilities) {
						text.append("<br>" + factility.getId());
					}
					text.append("</html>");
					tip.setTipText(text.toString());
				}
				return tip;
			}
		}

		return null;
	}
}

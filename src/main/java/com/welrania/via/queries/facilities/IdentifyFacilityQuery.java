/*
 * Answers identify queries on a facilities layer: a click finds the nearest facilities, hovering
 * builds an HTML tooltip, a dragged rectangle collects the facilities inside it, and a lookup goes
 * by id string. One facility gives a single-facility IdentFacQueryResult, and a collection gives
 * the multi-facility form. The settings panel is created on first request and then reused.
 */
package com.welrania.via.queries.facilities;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.via.ViaModel;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryRectangle;
import com.welrania.via.queries.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class IdentifyFacilityQuery implements QueryHandler {

	final ViaModel model;
	private final FacilitiesLayerImpl layer;
	private IdentFacQueryPanel settingsPanel = null;

	public IdentifyFacilityQuery(ViaModel model, FacilitiesLayerImpl layer) {
		this.model = model;
		this.layer = layer;
	}

	public String getName() {
		return "Identify Facilities";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// A null collection gives null; exactly one facility uses the single-facility constructor,
		// and any other size uses the collection form.
		Collection<Facility> c = layer.getAllNearestFacility(position.modelX, position.modelY);
		if (c != null) {
			if (c.size() == 1)
				return new IdentFacQueryResult(c.iterator().next(), layer, model);
			return new IdentFacQueryResult(c, layer, model);
		}
		return null;
	}

	public JComponent quickQuery(Position position) {
		double queryX = position.modelX;
		double queryY = position.modelY;
		Collection<Facility> c = layer.getAllNearestFacility(queryX, queryY);
		// A tooltip is shown only when the first facility is within 8/zoom model units: at zoom 2,
		// squaredMaxDist is 64/4 = 16, a radius of 4.
		if (c != null && !c.isEmpty()) {
			Facility f = c.iterator().next();
			double dx = f.getX() - queryX;
			double dy = f.getY() - queryY;
			double squaredDist = dx * dx + dy * dy;
			double squaredMaxDist = 64f / model.getView().getZoomLevel() / model.getView().getZoomLevel();
			if (squaredDist <= squaredMaxDist) {
				JToolTip tip = new JToolTip();
				StringBuilder text = new StringBuilder("<html>");
				// Each facility gets a bold name (if it has one) and id, then its activity types
				// with capacity unless NaN, and a rule separates facilities.
				for (Iterator<Facility> iter = c.iterator(); iter.hasNext(); ) {
					f = iter.next();
					text.append("<b>");
					if (f.getName() != null) {
						text.append(f.getName());
						text.append("<br>");
					}
					text.append(f.getId());
					
					text.append("</b>");
					text.append("<br>");
					for (ActivityOption ao : f.getActivityOptions()) {
						text.append(ao.getType());
						if (!Float.isNaN(ao.getCapacity())) {
							text.append(" (" + DoubleUtils.format(ao.getCapacity()) + ")");
						}
						text.append("<br>");
					}
					if (iter.hasNext())
						text.append("<hr>");
				}
				text.append("</html>");
				tip.setTipText(text.toString());
				return tip;
			}
		}
		return null;
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {

		float x1 = position1.modelX, y1 = position1.modelY;
		float x2 = position2.modelX, y2 = position2.modelY;
		// The rectangle's bounds (minX to maxX, minY to maxY) drive the layer's region visit; the
		// view angle picks how each visited facility is tested.
		final QueryRectangle rect = QueryRectangle.getQueryRectangle(model, x1, y1, x2, y2);
		final float angle = model.getView().getAngle();

		final List<Facility> insideFacilities = new ArrayList<Facility>();
		layer.forEachFacilityInRegion(rect.minX, rect.minY, rect.maxX, rect.maxY, new VisualQuadTree.Visitor<Facility>() {

			@Override
			public void visit(Facility facility) {
				// axis-parallel case
				if (angle == 0d) insideFacilities.add(facility);
				// general case
				else if (rect.pointInRectangle(facility.getX(), facility.getY()))
					insideFacilities.add(facility);
			}

		});

		// Exactly one facility gives the single form; any other count, including zero, gives a
		// list sorted by id.
		if (insideFacilities.size() == 1)
			return new IdentFacQueryResult(insideFacilities.get(0), layer, model);

		insideFacilities.sort(new Comparator<Facility>() { 
			@Override
			public int compare(Facility f1, Facility f2) {
				return f1.getId().compareTo(f2.getId());
			}
		});

		return new IdentFacQueryResult(insideFacilities, layer, model);

	}

	public QueryResult doQuery(String facilityId) {
		// Resolves the id through the layer's facilities dataset; an unknown id gives null.
		Facility f = layer.getFacilitiesDataset().getFacilities().getFacility(Id.create(facilityId));
		if (f != null)
			return new IdentFacQueryResult(f, layer, model);
		return null;
	}

	@Override
	public JPanel getSettingsPanel() {
		// Built on the first call only; later calls return the same panel.
		if (settingsPanel == null) {
			settingsPanel = new IdentFacQueryPanel(this);
		}
		return settingsPanel;
	}

}

/*
 * Each display call finds the vehicle's position at the given time, lets the path follower move
 * the view toward it and, when highlighting is on, draws a hollow circle there, reprojected into
 * the painter's target CRS when one is set. The marker colour and highlight flag are changed
 * through package-private setters used by the settings panel, and they persist through saveStyle
 * and loadStyle under the keys "color" and "highlight".
 */
package com.welrania.via.queries.followVehicle;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.ViaView;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.io.config.Group;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.VehicleQueryObject;
import com.welrania.via.queries.WithStyles;
import com.welrania.via.queries.followers.AgentPathFollower;
import com.welrania.via.queries.followers.KeepWithinAreaPathFollower;

import java.util.LinkedHashMap;

import org.locationtech.jts.geom.Coordinate;

public class VehicleFollower implements QueryResult, WithStyles {

	private final Scenario scenario;
	private final VehicleTrack vehicle;
	private final ViaModel model;

	/**
	 * Default follower; setPathFollower swaps it, and the next display call uses the new one.
	 */
	private AgentPathFollower agentPathFollower = new KeepWithinAreaPathFollower();
	private boolean highlightAgent = true;
	// opaque orange (ARGB)
	private int color = 0xFFFF8000;

	/**
	 * Reused buffer that receives each reprojected marker position, so display allocates no new
	 * coordinate per frame.
	 */
	private Coordinate coordinate = new Coordinate(0, 0);

	public VehicleFollower(Scenario scenario, VehicleTrack vehicle, ViaModel model) {
		this.scenario = scenario;
		this.vehicle = vehicle;
		this.model = model;
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		ViaPainter painter = drawer.getPainter();
		ViaView view = model.getView();

		// Without a vehicles layer the position is computed with a zero offset.
		float offset = 0;
		if (scenario.getVehiclesLayer() != null)
			offset = scenario.getVehiclesLayer().getOffset();

		FloatCoord pos = AgentUtils.getVehiclePosition(vehicle, time, scenario, offset);

		// A null position leaves the view where it is and also skips the marker below.
		if (pos != null)
			agentPathFollower.updateView(view, time, pos.x, pos.y);

		// The target CRS is applied to the painter before the marker is drawn, and the marker
		// position is reprojected only when such a transformation exists.
		boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
		CoordinateTransformation ct = null;
		if (useTargetCrs) {
	        drawer.getPainter().applyTargetCrs();
	        ct = drawer.getPainter().getTargetCoordinateTransformation();
		}

		// draw a marker
		if (highlightAgent && pos != null) {
			float posX = pos.x;
			float posY = pos.y;
			if (ct != null) {
				ct.reproject(posX, posY, coordinate);
				posX = (float)coordinate.x;
				posY = (float)coordinate.y;
			}

			// The stroke width and circle diameter are divided by the zoom level, so at zoom 2 the
			// stroke is 1.5 and the diameter is 7.5 in drawing units.
			painter.strokeWeight(3f/drawer.getPainter().getZoomLevel());
			painter.noFill();
			painter.stroke(color);
			painter.ellipse(posX, posY, 15f/drawer.getPainter().getZoomLevel(), 15f/drawer.getPainter().getZoomLevel());
		}

	}


	public QueryResultSettingsPanel createSettingsPanel() {
		return new VehicleFollowerSettingsPanel(this);
	}

	@Override
	public String getName() {
		return "Follow Vehicle " + vehicle.getId().toString();
	}


	@Override
	public QueryObject getQueryObject() {
		return new VehicleQueryObject("Vehicle "+vehicle.getId().toString(), vehicle);
	}
	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		// Yields no result objects and returns null rather than an empty map.
		return null;
	}

	@Override
	public void remove() {
		// nothing to do here
	}

	/**
	 * Set the path follower
	 */
	void setPathFollower(AgentPathFollower follower) {
		this.agentPathFollower = follower;
	}

	/**
	 * Set if the followed agent should be marked.
	 */
	void setHighlightAgent(boolean highlightAgent) {
		this.highlightAgent = highlightAgent;
		// Toggling the flag always triggers a redraw, because the marker appears or disappears.
		model.requestRedraw();
	}

	boolean isHighlightAgent() {
		return highlightAgent;
	}

	/**
	 * Set color of the marker.
	 */
	void setColor(int color) {
		this.color = color;
		// A colour change is only visible while the marker is drawn, so otherwise no redraw is
		// requested.
		if (highlightAgent)
			model.requestRedraw();
	}

	int getColor() {
		return color;
	}



	/* ****************
	 * styling
	 */

	@Override
	public void saveStyle(Group style) {
		style.addParam("color", color);

		style.addParam("highlight", highlightAgent);
	}

	@Override
	public void loadStyle(Group style) {
		// Missing keys fall back to the current values.
		color = style.getIntParamValue("color", color);

		highlightAgent = style.getBooleanParamValue("highlight", highlightAgent);
	}

}

/*
 * Query result that draws one route of a transit line on the map in a single color: either the
 * route's network links or straight segments between its stops, followed by a dot at every stop.
 * The selected route comes from the constructor or setSelectedRoute and must be set before
 * display; setters request a redraw so changes show at once. The color and link toggle are
 * persisted through saveStyle and loadStyle, and getQueryObject hands the current line and route
 * on to further queries.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.LinkedHashMap;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class TransitLineDetail implements QueryResult, WithStyles {
	
	final TransitScheduleLayer layer;
	final TransitSchedule schedule;
	final TransitLine line;
	final ViaModel model;
	boolean showLinks = true;
	private boolean showDirection = false;
	private float linkWidth = 3;
	private TransitRoute selectedRoute = null;
	private int color = ColorUtils.color2int(255, 255, 0, 255);


	public TransitLineDetail(TransitScheduleLayer layer, TransitLine line, TransitRoute route, ViaModel model) {
		this(layer, line, model);
		this.setSelectedRoute(route);
	}

	public TransitLineDetail(TransitScheduleLayer layer, TransitLine line, ViaModel model) {
		this.layer = layer;
		this.schedule = layer.getSchedule();
		this.line  = line;
		this.model = model;
	}

	/**
	 * Nothing to release; drawing happens only inside display.
	 */
	@Override
	public void remove() {
	}

	public void setSelectedRoute(TransitRoute selectedRoute) {
		this.selectedRoute = selectedRoute;
		model.requestRedraw();
	}
	
	TransitRoute getSelectedRoute() {
		return selectedRoute;
	}

	void setColor(int color) {
		this.color = color;
		model.requestRedraw();
	}

	/**
	 * Writes x and y into the reused coord and reprojects it in place when a transformation is
	 * given; display always passes one, starting from the identity.
	 */
	private Coordinate transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord) {
		coord.x = x;
		coord.y = y;
		if(ct != null) {
			ct.reproject(x, y, coord);
		}
		return coord;
	}
	@Override
	public void display(ViaDrawer drawer, float time) {
		// Get some data from drawer
		CoordinateTransformation transformation = new IdentityTransformation();
		// One scratch coordinate is overwritten for every stop, so its values only hold until the
		// next call.
		Coordinate coordinate = new Coordinate(0, 0);
		// Reprojection needs both CRS; otherwise coordinates pass through the identity unchanged.
		if(drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
			transformation = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(),
					drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}
		PApplet graphics = drawer.getPGraphics();
		
		// Get network layer
		NetworkLayer network = model.getLayer(NetworkLayer.class);
		
		// Prepare style
		graphics.fill(color, 255);
		graphics.stroke(color, 255);
		// Dividing by the zoom level keeps on-screen sizes constant: at zoom 2 the stroke is 1.5
		// and stop dots are 5 units wide.
		graphics.strokeWeight(3.0f/drawer.getPainter().getZoomLevel());
		float size = 10.0f/drawer.getPainter().getZoomLevel();
		
		// Draw links for current route
		if(showLinks && network != null && selectedRoute.getRoute() != null) {
			// Links for current route
			NetworkRoute r = selectedRoute.getRoute();
			// The start and end links are drawn in addition to the route's inner link ids; any
			// link missing from the network is skipped.
			Link link = network.getLink(r.getStartLinkId());
			if (link != null) {
				network.drawLink(drawer, link, linkWidth, showDirection);
			}
			for(Id linkId : r.getLinkIds()) {
				link = network.getLink(linkId);
				if (link != null) {
					network.drawLink(drawer, link, linkWidth, showDirection);
				}
			}
			link = network.getLink(r.getEndLinkId());
			if (link != null) {
				network.drawLink(drawer, link, linkWidth, showDirection);
			}
		} else {
			// Draw simple sequence of stops
			float prevX = 0;
			float prevY = 0;
			float thisX = 0;
			float thisY = 0;
			// hasPrev keeps a segment from being drawn from the 0,0 start values to the first
			// stop.
			boolean hasPrev = false;
			for(TransitRouteStop stop : selectedRoute.getStops()) {
				Coord c = stop.getStopFacility().getCoord();
				transformIfNeeded(transformation, c.getX(), c.getY(), coordinate);
				thisX = (float) coordinate.x;
				thisY = (float) coordinate.y;
				if(hasPrev) {
					graphics.line(prevX, prevY, thisX, thisY);
				}
				prevX = thisX;
				prevY = thisY;
				hasPrev = true;
			}
		}
		
		// Draw all stops
		graphics.fill(color, 255);
		// Stops are drawn in both modes, without outline, on top of the links or segments.
		graphics.noStroke();
		for(TransitRouteStop stop : selectedRoute.getStops()) {
			Coord c = stop.getStopFacility().getCoord();
			transformIfNeeded(transformation, c.getX(), c.getY(), coordinate);
			graphics.ellipse((float) coordinate.x, (float) coordinate.y, size, size);
		}
	}

	@Override
	public QueryResultSettingsPanel createSettingsPanel() {
		return new TransitLineDetailPanel(this);
	}

	@Override
	public String getName() {
		return "Line "+this.line.getId();
	}

	public void setShowLinks(boolean showLinks) {
		this.showLinks = showLinks;
		model.requestRedraw();
	}

	@Override
	public QueryObject getQueryObject() {
		// Built fresh from the current selection, so actions on this result see whichever route is
		// selected now.
		return new TransitRouteObject(layer, line, selectedRoute);
	}
	
	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	@Override
	public void saveStyle(Group style) {
		// Only color and showLinks belong to the style; link width and direction display are not
		// stored.
		style.addParam("color", color);
		style.addParam("showLinks", showLinks);
	}

	@Override
	public void loadStyle(Group style) {
		color = style.getIntParamValue("color");
		// A missing showLinks entry keeps the current value, whereas color is read with no
		// fallback.
		showLinks = style.getBooleanParamValue("showLinks", showLinks);
		model.requestRedraw();
	}

}

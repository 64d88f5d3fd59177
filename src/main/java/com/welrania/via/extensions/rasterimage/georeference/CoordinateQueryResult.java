/*
 * Query result for a single model-space point, drawn as a zoom-independent circle and exposed with
 * its coordinates rounded to two decimals for its name and query object.
 */
package com.welrania.via.extensions.rasterimage.georeference;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.LinkedHashMap;

import processing.core.PApplet;

public class CoordinateQueryResult implements QueryResult {

	private final double x;
	private final double y;
	private final CoordinateAssignment queryHandler;

	int color = -32768;
	
	public CoordinateQueryResult(final ViaModel model, final double x, final double y, CoordinateAssignment queryHandler) {
		this.x = x;
		this.y = y;
		this.queryHandler = queryHandler;
	}

	public void display (final ViaDrawer drawer, final float time) {

		PApplet p = drawer.getPGraphics();
		
		float zoomLevel = drawer.getPainter().getZoomLevel();
		
		// Dividing by the zoom keeps the line width and the 10-unit circle diameter constant on
		// screen.
		p.strokeWeight(3 / zoomLevel);
		p.noFill();

		p.stroke(color);

		p.ellipse((float) x, (float) y, 10 / zoomLevel, 10 / zoomLevel);

	}
	
	@Override
	public QueryResultSettingsPanel createSettingsPanel () {
		return null;
	}

	@Override
	public String getName() {
		// Rounds to two decimals, e.g. 3.14159 becomes 314.159, Math.round gives 314, so 3.14.
		double x = Math.round(this.x * 100.0) / 100.0;
		double y = Math.round(this.y * 100.0) / 100.0;
		return "Coordinate " + x + " / " + y;
	}

	@Override
	public QueryObject getQueryObject() {
		double x = Math.round(this.x * 100.0) / 100.0;
		double y = Math.round(this.y * 100.0) / 100.0;
		// The query object gets the rounded values, not the exact ones, so anything built from it
		// sees coordinates accurate to two decimals only.
		return new CoordinateQueryObject(x + " / " + y, x, y, queryHandler);
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	@Override
	public void remove() {
		// nothing to remove
	}

}

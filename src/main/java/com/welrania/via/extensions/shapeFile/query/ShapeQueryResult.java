/*
 * Holds the shapes found by one query and draws them highlighted over the map in a single colour.
 * The drawing style follows the layer-wide shape type: polygon outlines, line paths, or filled
 * dots for points. Stroke widths and dot size are divided by the zoom level so they keep a steady
 * size on screen. The colour starts as yellow, can be changed from either settings panel, triggers
 * a redraw, and is stored as the "color" style parameter. The settings panel shows a single-shape
 * view for one hit and a list view otherwise.
 */
package com.welrania.via.extensions.shapeFile.query;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.data.Shapes;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer;
import com.welrania.via.extensions.shapeFile.layer.ShapePainter;
import com.welrania.via.io.config.Group;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

/*
 * Implements displaying query results in the model view
 *
 */
public class ShapeQueryResult implements QueryResult, WithStyles {
	private final Shapes shapes;
	private final ShapeFileLayer layer;
	private final List<Shape> foundShapes = new ArrayList<Shape>();
	private int color = Color.YELLOW.getRGB();

	ShapeQueryResult(ShapeFileLayer layer, Shapes shapes, List<Shape> foundShapes) {
		this.layer = layer;
		this.shapes = shapes;
		// The found shapes are copied, so later changes to the caller's list do not alter this
		// result.
		this.foundShapes.addAll(foundShapes);
	}

	private void transformIfNeeded(CoordinateTransformation ct, double x, double y, Coordinate coord) {
		// The raw point is written first, so with no transformation the untransformed point is
		// what gets drawn; otherwise reproject overwrites it in place.
		coord.x = x;
		coord.y = y;
		if (ct != null) {
			ct.reproject(x, y, coord);
		}
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		// Identity is used unless both a base and a target CRS are set; the one Coordinate is
		// reused for every vertex drawn.
		CoordinateTransformation ct = new IdentityTransformation();
		Coordinate coordinate = new Coordinate(0,0);
		if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
			ct = CoordinateTransformationFactory
					.getTransformation(drawer.getPainter().getBaseCrs()
							.getDescription(), drawer.getPainter()
							.getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}

		PApplet p = drawer.getPGraphics();
		p.noFill();
		p.noStroke();
		if (this.shapes.getType() == Shape.ShapeType.POLYGON
				|| this.shapes.getType() == Shape.ShapeType.MULTI_POLYGON) {
			// Dividing by zoom keeps the outline about five screen units wide; for example, at
			// zoom 2 the stroke is 2.5 model units.
			p.strokeWeight(5f / drawer.getPainter().getZoomLevel());
			// The stroke parameter specifies a line drawn with the current edge
			// color and line width to separate the polygon from the fill and
			// other geometry
			p.stroke(this.color);
			for (Shape shp : this.foundShapes) {
				ShapePainter.displayCoordinates(drawer, shp.getCoordinates(), true, ct, coordinate);
			}
		} else if (this.shapes.getType() == Shape.ShapeType.MULTI_LINESTRING) {
			p.strokeWeight(5f / drawer.getPainter().getZoomLevel());
			p.stroke(this.color);
			for (Shape shp : this.foundShapes) {
				// All parts of one shape are emitted as vertices of a single beginShape/endShape
				// path.
				p.beginShape();
				for (Shape.Coordinates c : shp.getCoordinates()) {
					float[] xys = c.getCoordinates();
					for (int i=0, n=xys.length; i < n; i += 2) {
						this.transformIfNeeded(ct, xys[i], xys[i + 1], coordinate);
						p.vertex((float)coordinate.x, (float)coordinate.y);
					}
				}
				p.endShape();
			}
		} else if (this.shapes.getType() == Shape.ShapeType.POINT
				|| this.shapes.getType() == Shape.ShapeType.MULTI_POINT) {
			// The fill is the interior of the element
			p.fill(this.color);

			float size = 5f / drawer.getPainter().getZoomLevel();

			for (Shape shp : this.foundShapes) {
	        	for (Shape.Coordinates c : shp.getCoordinates()) {
	        		float[] xys = c.getCoordinates();
	        		for (int i=0, n=xys.length; i < n; i += 2) {
	        			this.transformIfNeeded(ct, xys[i], xys[i + 1], coordinate);
	        			p.ellipse((float)coordinate.x, (float)coordinate.y, size, size);
	        		}
	        	}
	    	}
		}
	}

	public QueryResultSettingsPanel createSettingsPanel() {
		// Exactly one hit opens the single-shape panel; any other count, zero included, opens the
		// list panel.
		if (this.foundShapes.size() == 1) {
			return new ShapeQuerySingleResult(this.layer, this.foundShapes.get(0), this);
		}
		return new ShapeQueryMultiResult(this.foundShapes, this);
	}
	@Override
	public String getName() {
		int size = this.foundShapes.size();
		if (size == 1) {
			return "1 Shape";
		}
		return size + " Shapes";
	}
	@Override
	public QueryObject getQueryObject() {
		// no single query object here
		return null;
	}
	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	@Override
	public void remove() {
		// do nothing
	}

	public int getColor() {
		return this.color;
	}
	public void setColor(int color) {
		// change display color of all shapes found for this query
		this.color = color;
		// Changing the colour asks the layer's model to redraw, so the highlight updates at once.
		this.layer.getModel().requestRedraw();
	}
	@Override
	public void saveStyle(Group style) {
		style.addParam("color", this.color);
	}
	@Override
	public void loadStyle(Group style) {
		// If the style has no "color" entry, the current colour is kept.
		this.color = style.getIntParamValue("color", this.color);
	}

}

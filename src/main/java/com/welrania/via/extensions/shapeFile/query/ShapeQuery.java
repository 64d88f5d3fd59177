/*
 * Answers map queries against one shape-file layer in three ways: by a clicked point, by a dragged
 * rectangle, and by text or numeric tests on chosen attributes. Each query gathers the matching
 * Shapes and wraps them in a ShapeQueryResult, or returns null when nothing matched. The rectangle
 * query builds a JTS polygon from the two dragged corners plus the two remaining screen corners
 * mapped back to model space. It narrows candidates with that polygon's bounding box and then
 * keeps each shape whose JTS geometry intersects it. The settings panel is built on first request
 * and reused after that.
 */
package com.welrania.via.extensions.shapeFile.query;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.data.Shapes;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer;
import com.welrania.via.extensions.shapeFile.layer.attributes.DiscreteShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.NumericShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapeAttribute;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.network.NetworkQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/*
 *  Provides queries of objects contained in a shape file
 */
public class ShapeQuery implements QueryHandler {
	private static final Logger log = LogManager.getLogger(NetworkQuery.class);
	private final ShapeFileLayer layer;
	private final ViaModel model;
	private ShapeQuerySettingsPanel settingsPanel = null;

	public ShapeQuery(ViaModel model, ShapeFileLayer layer) {
		this.model = model;
		this.layer = layer;
	}

	public String getName() {
		return "Shape";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// The point lookup is left entirely to the layer's Shapes index; this method only wraps a
		// non-empty hit list.
		List<Shape> shapes = layer.getShapes().getShapesAt(
				position.modelX, position.modelY);
		if (!shapes.isEmpty()) {
			return new ShapeQueryResult(layer, layer.getShapes(), shapes);
		}
		return null;
	}

	@Override
	public QueryResult doQuery(Position position1, Position position2) {
		if (null == layer) {
			ShapeQuery.log.info("no shape layer found!");
			return null;
		}
		float x1 = position1.modelX;
		float y1 = position1.modelY;
		float x2 = position2.modelX;
		float y2 = position2.modelY;
		GeometryFactory geometryFactory = new GeometryFactory();
		// The other two corners are built in screen space and mapped back, so the selection
		// matches the on-screen rectangle even when model and screen axes differ; with an
		// unrotated view this gives (x1,y2) and (x2,y1).
		double x1Screen = this.model.getView().modelToScreenX(x1, y1);
		double y1Screen = this.model.getView().modelToScreenY(x1, y1);
		double x2Screen = this.model.getView().modelToScreenX(x2, y2);
		double y2Screen = this.model.getView().modelToScreenY(x2, y2);
		float x3 = (float) this.model.getView().screenToModelX(x1Screen, y2Screen);
		float y3 = (float) this.model.getView().screenToModelY(x1Screen, y2Screen);
		float x4 = (float) this.model.getView().screenToModelX(x2Screen, y1Screen);
		float y4 = (float) this.model.getView().screenToModelY(x2Screen, y1Screen);
		// Corners go around the perimeter (p1, shared-x corner, p2, shared-y corner) so the ring
		// does not cross itself, and JTS needs the ring closed by repeating the first point.
		Coordinate[] coords = new Coordinate[5];
		coords[0] = new Coordinate(x1, y1);
		coords[1] = new Coordinate(x3, y3);
		coords[2] = new Coordinate(x2, y2);
		coords[3] = new Coordinate(x4, y4);
		coords[4] = coords[0]; // close the loop
		LinearRing shell = geometryFactory.createLinearRing(coords);
		LinearRing[] holes = null;
		final Geometry selection = geometryFactory.createPolygon(shell, holes);
		// The bounding box takes all four corners because corners mapped back from a rotated view
		// can reach beyond p1 and p2; it is only a coarse pre-filter before the exact intersects
		// test.
		float minX = Math.min(x1, x2);
		minX = Math.min(minX, x3);
		minX = Math.min(minX, x4);
		float maxX = Math.max(x1, x2);
		maxX = Math.max(maxX, x3);
		maxX = Math.max(maxX, x4);
		float minY = Math.min(y1, y2);
		minY = Math.min(minY, y3);
		minY = Math.min(minY, y4);
		float maxY = Math.max(y1, y2);
		maxY = Math.max(maxY, y3);
		maxY = Math.max(maxY, y4);
		final List<Shape> shapes = new ArrayList<Shape>();
		// A shape whose geometry is null (an unsupported layer type) or throws while being built
		// is skipped, so one bad shape cannot abort the whole query.
		layer.getShapes().forAllShapesInRegion(minX, minY, maxX, maxY, new Shapes.ShapeVisitor() {
			@Override
			public void visit(Shape shp) {
				Geometry geometry;
				try {
					geometry = ShapeQuery.this.createGeometry(shp, geometryFactory);
					// if createGeometry() returns null, try next shape
					if (null == geometry) {
						return;
					}
				} catch (Exception e) {
					ShapeQuery.log.warn("Exception when trying to create geometry for shape " + shp.getId(), e);
					// Exception for this shape, means try next shape
					return;
				}
				if (selection.intersects(geometry)) {
						shapes.add(shp);
				}
			}
		});
		if (!shapes.isEmpty()) {
			return new ShapeQueryResult(layer, layer.getShapes(), shapes);
		}
		return null;
	}
	@Override
	public JPanel getSettingsPanel() {
		if (this.settingsPanel == null) {
			this.settingsPanel = new ShapeQuerySettingsPanel(this, this.model);
		}
		return this.settingsPanel;
	}

	public JComponent quickQuery(Position position) {
		return null;
	}

	/**
	 * Text query over the given attributes; package-private, and the settings panel holds this
	 * handler as its query source.
	 */
	QueryResult doQuery(String query, List<ShapeAttribute> attributes,
			boolean supportWildcards) {
		if (null == this.layer) {
			ShapeQuery.log.info("no shape file layer found!");
			return null;
		}
		List<Shape> shapes = this.findMatchingShapes(query, attributes, supportWildcards);
		if (shapes.size() > 0) {
			return new ShapeQueryResult(this.layer, this.layer.getShapes(),
					shapes);
		}
		return null;
	}

	private List<Shape> findMatchingShapes(String query, List<ShapeAttribute> attributes,
			boolean supportWildcards) {
		// The LinkedHashSet drops shapes matched by several tokens while keeping the order in
		// which they were first found.
		Set<Shape> shapes = new LinkedHashSet<Shape>();
		// The query is split on runs of commas and whitespace, so "a, b  c" gives the tokens a, b
		// and c; each token is matched on its own.
		String[] parts = query.split("(,|\\s)+");
		if (supportWildcards) {
			for (String p : parts) {
				if (p.contains("*") || p.contains("?")) {
					// Dots are escaped before '*' and '?' are turned into regex, otherwise the
					// dots added by the later replacements would be escaped too; for example
					// "A?.1*" becomes "A.\.1.*", and matches() requires the whole value to fit.
					String regex = p.replace(".", "\\.").replace("*", ".*").replace("?", ".");
					Pattern pattern = Pattern.compile(regex);
					// One Matcher per token is reset for each tested value instead of compiling or
					// allocating per shape.
					Matcher m = pattern.matcher("");
					shapes.addAll(findMatchingShapes(attributes, value -> m.reset(value).matches()));
				} else {
					shapes.addAll(findMatchingShapes(attributes, value -> p.equals(value)));
				}
			}
		} else {
		// supportWildcard == false; query whole string as is
			shapes.addAll(findMatchingShapes(attributes, value -> query.equals(value)));
		}
		return new ArrayList<Shape>(shapes);
	}

	/**
	 * For each shape, the attributes are tried in list order, each turned into a string; the first
	 * one that passes the tester adds the shape and ends the scan for that shape.
	 */
	private Set<Shape> findMatchingShapes(List<ShapeAttribute> attributes, Predicate<String> tester) {
		Set<Shape> shapes = new LinkedHashSet<Shape>();
		ShapeAttribute attribute;
		Shape s;
		String value;
		for (Shape shape : layer.getShapes().getAllShapes()) {
			s = shape;
			value = null;
			for (int j = 0; j < attributes.size(); j++) {
				attribute = attributes.get(j);
				if (attribute instanceof NumericShapeAttribute) {
					value = String.valueOf(((NumericShapeAttribute)attribute).getValue(s, 0f));
				} else if (attribute instanceof DiscreteShapeAttribute) {
					value = ((DiscreteShapeAttribute) attribute).getValue(s, 0f);
				}
				if (tester.test(value)) {
					shapes.add(s);
					break;
				}
			}
		}
		return shapes;
	}

	/**
	 * Numeric query: every attribute is cast to NumericShapeAttribute, so callers may pass only
	 * numeric attributes or a ClassCastException follows.
	 */
	QueryResult doQuery(Predicate<Double> tester, List<ShapeAttribute> attributes) {

		if (null == this.layer) {
			ShapeQuery.log.info("no shape file layer found!");
			return null;
		}
		List<Shape> shapes = this.findMatchingShapes(tester, attributes);
		if (shapes.size() > 0) {
			return new ShapeQueryResult(this.layer, this.layer.getShapes(),
					shapes);
		}
		return null;
	}

	/**
	 * A shape is kept if any one of the attributes passes the tester; the loop breaks on the first
	 * hit.
	 */
	private List<Shape> findMatchingShapes(Predicate<Double> tester, List<ShapeAttribute> attributes) {
		Set<Shape> shapes = new LinkedHashSet<Shape>();
		ShapeAttribute attribute;
		Shape s;
		double value;
		for (Shape shape : layer.getShapes().getAllShapes()) {
			s = shape;
			for (int j = 0; j < attributes.size(); j++) {
				attribute = attributes.get(j);
				value = ((NumericShapeAttribute)attribute).getValue(s, 0f);
				if (tester.test(value)) {
					shapes.add(s);
					break;
				}
			}
		}
		return new ArrayList<Shape>(shapes);
	}

	ShapeFileLayer getLayer() {
		return this.layer;
	}

	/**
	 * The branch is chosen by the layer-wide shape type, not per shape; coordinates are flat float
	 * arrays x0,y0,x1,y1,…, and types not handled here return null.
	 */
	private Geometry createGeometry(Shape shp, GeometryFactory gf) {
		final Shape.ShapeType shapeType = this.layer.getShapes().getType();

		if (shapeType == Shape.ShapeType.POINT || shapeType == Shape.ShapeType.MULTI_POINT) {
			// Every x,y pair from every coordinate part is collected into one MultiPoint.
			List<Coordinate> coords = new ArrayList<Coordinate>();
			for (Shape.Coordinates coordinates : shp.getCoordinates()) {
				float[] xys = coordinates.getCoordinates();
				for (int i=0, n=xys.length; i < n; i += 2) {
					coords.add(new Coordinate(xys[i], xys[i+1]));
				}
			}
			return gf.createMultiPointFromCoords(coords.toArray(new Coordinate[0]));
		}
		if (shapeType == Shape.ShapeType.POLYGON) {
			// Only the first ring is used, and the polygon is built without holes.
			float[] xys = shp.getCoordinates()[0].getCoordinates();
			Coordinate[] coords = new Coordinate[xys.length / 2];
			for (int i = 0; i < coords.length; i++) {
				coords[i] = new Coordinate(xys[2 * i], xys[2 * i + 1]);
			}
			LinearRing shell = gf.createLinearRing(coords);
			LinearRing[] holes = null;
			return gf.createPolygon(shell, holes);
		}
		if (shapeType == Shape.ShapeType.MULTI_POLYGON) {
			Shape.Coordinates[] cs = shp.getCoordinates();
			int[] separators = shp.getSeparators();
			// The separators are cloned before sorting so the shape's own array is not reordered;
			// null is treated as no separators.
			separators = separators == null ? new int[0] : separators.clone();
			Arrays.sort(separators);
			// The first ring always opens the first polygon, so a missing separator at 0 is added.
			if (cs.length > 0 && (separators.length == 0 || separators[0] != 0)) {
				separators = IntStream.concat(IntStream.of(0), Arrays.stream(separators)).toArray();
			}
			// separators give the ring indices at which a new polygon starts
			Coordinate[][][] coords = new Coordinate[separators.length][][];
			// for each polygon, an array of rings (outer boundary & inner boundaries (holes))
			int polygon = -1;
			int ring = 0;
			int separatorIdx = 0;
			int nextSeparator = (separators.length > 0) ? separators[0] : cs.length;
			for (int i = 0, n = cs.length; i < n; i++) {
				if (i == nextSeparator) {
					polygon++;
					separatorIdx++;
					nextSeparator = separators != null && separators.length > separatorIdx
							? separators[separatorIdx] : cs.length;
					coords[polygon] = new Coordinate[nextSeparator - i][];
					ring = 0;
				}
				float[] xys = cs[i].getCoordinates();
				coords[polygon][ring] = new Coordinate[xys.length / 2];
				for (int j = 0; j < xys.length; j += 2) {
					coords[polygon][ring][j / 2] = new Coordinate(xys[j],
							xys[j + 1]);
				}
				ring++;
			}

			// In each polygon the first ring is the shell and any later rings are holes; with no
			// rings at all the result is an empty MultiPolygon.
			Polygon[] polygons = new Polygon[coords.length];
			for (int i = 0; i < coords.length; i++) {
				Coordinate[][] polygonCoords = coords[i];
				LinearRing shell = gf.createLinearRing(polygonCoords[0]);
				LinearRing[] holes = new LinearRing[polygonCoords.length - 1];
				for (int j = 1; j < polygonCoords.length; j++) {
					holes[j - 1] = gf.createLinearRing(polygonCoords[j]);
				}
				polygons[i] = gf.createPolygon(shell, holes);
			}
			return gf.createMultiPolygon(polygons);
		}

		if (shapeType == Shape.ShapeType.MULTI_LINESTRING) {
			// Each coordinate part becomes its own LineString.
			LineString[] lineStrings = new LineString[shp.getCoordinates().length];
			for (int i = 0; i < lineStrings.length; i++) {
				Shape.Coordinates coordinates = shp.getCoordinates()[i];
				float[] xys = coordinates.getCoordinates();
				Coordinate[] coords = new Coordinate[xys.length / 2];
				for (int j = 0; j < coords.length; j++) {
					coords[j] = new Coordinate(xys[2 * j], xys[2 * j + 1]);
				}
				lineStrings[i] = gf.createLineString(coords);
			}
			return gf.createMultiLineString(lineStrings);
		}
		return null;
	}

}

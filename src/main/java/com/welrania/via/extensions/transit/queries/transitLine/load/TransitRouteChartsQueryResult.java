/*
 * Draws a transit route analysis result on the map and lets its display style be saved and
 * reloaded. When the painter has both a base and a target CRS, display converts to the target CRS.
 * It then queries the visible rectangle of the relation quadtree and the stop quadtree with
 * visitors, in a fixed order: relation circles, relation lines, stop symbols, charts and finally
 * labels. The label pass sizes each stop from the sizes reported by the stop and chart visitors,
 * so it has to run after them. Style load and save both work on the settings object held by the
 * charts.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.AnalyzedTransitRoutesDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitChartDisplayVisitor;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitDisplayVisitor;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitLabelDisplayVisitor;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleStylesIO;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayStopData;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.DiscreteTransitStopOrAreaAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitStopOrAreaAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.display.TransitScheduleRelationCircleDisplayVisitor;
import com.welrania.via.extensions.transit.queries.transitLine.load.display.TransitScheduleRelationDisplayVisitor;
import com.welrania.via.io.config.Group;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.WithStyles;

import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.function.ToDoubleFunction;

public class TransitRouteChartsQueryResult implements QueryResult, WithStyles {
	
	final ViaModel model;
	/**
	 * Supplies the relation and stop quadtrees and the display settings that are read on every
	 * draw; the settings panel also reaches it through this field.
	 */
	final TransitRouteCharts charts;

	TransitRouteChartsQueryResult(ViaModel model, TransitRouteCharts charts) {
		this.model = model;
		this.charts = charts;
	}

	@Override
	public void remove() {
		// Nothing
	}

	@Override
	public void display(final ViaDrawer drawer, final float time) {
		// The visible rectangle is read before applyTargetCrs runs, and every quadtree query below
		// uses it as the search region.
		Rectangle2D visibleRect = drawer.getPainter().getVisibleRect();
		// The identity transform stays in place when either CRS is missing, so the visitors
		// receive coordinates unchanged.
		CoordinateTransformation transformation = new IdentityTransformation();
		if (drawer.getPainter().getBaseCrs() == null || drawer.getPainter().getTargetCrs() == null) {
		} else { // need to transform the data and drawer to the target crs first
			// Built from the two CRS descriptions and passed to every visitor, while
			// applyTargetCrs switches the painter itself to the target CRS.
			transformation = CoordinateTransformationFactory.getTransformation(
					drawer.getPainter().getBaseCrs().getDescription(),
					drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
		}

		AnalyzedTransitRoutesDisplaySettingsData displaySettingsData = charts.displaySettingsData;
		if (displaySettingsData.showRelations) {
			VisualAreaQuadTree<DisplayRelationData> relationQuadTree = charts.getRelationQuadTree();
			if (relationQuadTree != null) {
				// A negative circle radius skips only the circle pass; the line pass below still
				// runs. Circles are visited first, so the relation lines are drawn after them.
				if (displaySettingsData.drawCircle && displaySettingsData.circleRadius>=0.0) {
					TransitScheduleRelationCircleDisplayVisitor visitor = new TransitScheduleRelationCircleDisplayVisitor(drawer, displaySettingsData, transformation, time);
					relationQuadTree.forEachInRegion(visibleRect.getMinX(), visibleRect.getMinY(), visibleRect.getMaxX(), visibleRect.getMaxY(), visitor, false);
				}

				TransitScheduleRelationDisplayVisitor visitor = new TransitScheduleRelationDisplayVisitor(drawer, displaySettingsData, transformation, time);
				relationQuadTree.forEachInRegion(visibleRect.getMinX(), visibleRect.getMinY(), visibleRect.getMaxX(), visibleRect.getMaxY(), visitor, false);
			}
		}

		VisualQuadTree<DisplayStopData> stopQuadTree = charts.getStopQuadTree();
		// These providers are shared by the stop, chart and label visitors, so all three passes
		// read positions and attribute values the same way.
		ToDoubleFunction<DisplayStopData> xCoordinateProvider = stop -> stop.x();
		ToDoubleFunction<DisplayStopData> yCoordinateProvider = stop -> stop.y();
		// Attribute values are looked up by stop id and the given time. The casts require stop
		// attributes to be of the transit stop-or-area numeric or discrete kinds.
		AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<DisplayStopData> numericValueProvider = (attribute, stop, valueTime) -> ((NumericTransitStopOrAreaAttribute)attribute).getValue(stop.id(), valueTime);
		AbstractDisplaySettingsData.AttributeStringValueProviderFunction<DisplayStopData> discreteValueProvider = (attribute, stop, valueTime) -> ((DiscreteTransitStopOrAreaAttribute)attribute).getValue(stop.id(), valueTime);
		ToDoubleFunction<DisplayStopData> stopSizeProvider;
		if (displaySettingsData.isShowStops() && stopQuadTree != null) {
			TransitDisplayVisitor<DisplayStopData> visitor = new TransitDisplayVisitor<DisplayStopData>(
					drawer, transformation, time, displaySettingsData, displaySettingsData.getStopAttributesManager(),
					xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
			stopQuadTree.forEachInRegion(visibleRect.getMinX(), visibleRect.getMinY(), visibleRect.getMaxX(), visibleRect.getMaxY(), visitor);
			// Keeps this visitor reachable so the label pass can later ask it for each stop's
			// label size.
			stopSizeProvider = stop -> visitor.getLabelSize(stop);
		} else {
			// When stops are hidden or there is no stop quadtree, their size counts as zero, so
			// label placement then depends only on chart sizes.
			stopSizeProvider = stop -> 0;
		}
		ToDoubleFunction<DisplayStopData> chartSizeProvider;
		if (displaySettingsData.isShowCharts()) {
			// The stop pass, the chart pass and the label pass each skip a missing stop quadtree.
			if (stopQuadTree != null) {
				TransitChartDisplayVisitor<DisplayStopData> visitor = new TransitChartDisplayVisitor<DisplayStopData>(
						drawer, transformation, time, displaySettingsData, displaySettingsData.getStopAttributesManager(),
						xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
				stopQuadTree.forEachInRegion(visibleRect.getMinX(), visibleRect.getMinY(), visibleRect.getMaxX(), visibleRect.getMaxY(), visitor);
				// Like the stop pass, this captures the chart visitor so the label pass can query
				// the chart size of each stop.
				chartSizeProvider = stop -> visitor.getLabelSize(stop);
			} else
				chartSizeProvider = stop -> 0;
		} else {
			chartSizeProvider = stop -> 0;
		}
		if (displaySettingsData.isShowStopLabels() && stopQuadTree != null) {
			// The larger size wins. For example, a stop with a symbol size of 6 and a chart size
			// of 20 gets 20, and a stop whose passes are both off gets 0.
			ToDoubleFunction<DisplayStopData> sizeProvider = stop -> Math.max(stopSizeProvider.applyAsDouble(stop),chartSizeProvider.applyAsDouble(stop));
			TransitLabelDisplayVisitor<DisplayStopData> visitor = new TransitLabelDisplayVisitor<DisplayStopData>(drawer,
					transformation, time, displaySettingsData,
					displaySettingsData.getStopAttributesManager(), sizeProvider,
					xCoordinateProvider, yCoordinateProvider, numericValueProvider, discreteValueProvider);
			stopQuadTree.forEachInRegion(visibleRect.getMinX(), visibleRect.getMinY(), visibleRect.getMaxX(), visibleRect.getMaxY(), visitor);
		}
	}

	//##########################
	//QueryResult Interface
	//##########################

	@Override
	public TransitRouteChartsQueryResultPanel createSettingsPanel() {
		return new TransitRouteChartsQueryResultPanel(this);
	}

	@Override
	public String getName() {
		return "Transit Routes Analysis Result";
	}

	/**
	 * No query object or result objects are exposed; both getters return null.
	 */
	@Override
	public QueryObject getQueryObject() {
		return null;
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	@Override
	public void saveStyle(final Group style) {
		TransitScheduleStylesIO.saveStyle(style, charts.displaySettingsData);
	}

	@Override
	public void loadStyle(final Group style) {
		// Loading changes the shared settings object in place, so a redraw is requested to show
		// the new style.
		TransitScheduleStylesIO.loadStyle(style, charts.displaySettingsData);
		model.requestRedraw();
	}
}

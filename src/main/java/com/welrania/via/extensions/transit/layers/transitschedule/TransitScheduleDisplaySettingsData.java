package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.charts.painters.ChartPainter;
import com.welrania.via.data.charts.painters.ChartPainterOptions;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProviderUtil;
import com.welrania.via.mapping.option.Option;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Display settings of the transit schedule layer: the shared stop, label, stop area and chart
 * settings, plus the saved route analysis configurations of the layer.
 *
 * @see TransitSetupDialog
 * @see TransitScheduleStylesIO
 */
public class TransitScheduleDisplaySettingsData extends AbstractDisplaySettingsData {

	private final TransitScheduleLayer layer;

	/**
	 * Saved route analysis configurations, keyed by name, in the order they were added.
	 */
	final Map<String, TransitRouteAnalysisData> transitRouteAnalysisConfigurations = new LinkedHashMap<>();

	/**
	 * Stop area providers are built for the given layer; the layer is not read here, as it calls
	 * this constructor before its schedule is set.
	 */
	public TransitScheduleDisplaySettingsData(final TransitScheduleLayer layer) {
		super(method -> StopAreaProviderUtil.updateStopAreaProvider(method, layer));
		this.layer = layer;
	}

	/**
	 * Builds the stop areas and then the layer's area quadtree over them, which the layer uses to
	 * draw and query areas.
	 */
	@Override
	public void createStopAreas(final Iterable<TransitStopFacility> stopFacilities) {
		// The base class builds the areas first, so getStopAreas below returns the new set.
		super.createStopAreas(stopFacilities);

		Collection<StopArea> areas = getStopAreas();
		// The bounds start at the infinities. With no areas they reach the quadtree unchanged.
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for (StopArea area : areas) {
			minX = Math.min(minX, area.getX());
			minY = Math.min(minY, area.getY());
			maxX = Math.max(maxX, area.getX());
			maxY = Math.max(maxY, area.getY());
		}
		VisualQuadTree<StopArea> qt = new VisualQuadTree<StopArea>(minX, minY, maxX, maxY, new VisualQuadTree.ObjectAdaptor<StopArea>() {
			@Override
			public double getX(StopArea area) {
				return area.getX();
			}

			@Override
			public double getY(StopArea area) {
				return area.getY();
			}
		});
		for (StopArea area : areas) {
			qt.put(area);
		}
		// Setting the layer's area quadtree here lets the layer's area drawing and area lookups
		// run. Until then, drawing returns early and area lookups return nothing.
		this.layer.areaQuadTree = qt;
	}

	@Override
	public Attribute getAttributeByName(final String attributeName) {
		// Attribute names are resolved against the layer's stop attributes.
		return this.layer.stopAttributes().getAttributeByName(attributeName);
	}

	@Override
	Option<ChartPainter> getDefaultChartStyle() {
		// The default chart style is looked up by its option name.
		return ChartPainterOptions.getOptionFinder().getOption("absolute bar");
	}

}

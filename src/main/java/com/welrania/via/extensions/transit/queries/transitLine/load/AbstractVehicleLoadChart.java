/*
 * Builds a stepped "Vehicle loads" chart and a read-only table showing how many passengers are
 * aboard at each stop, for one transit route or for several selected routes. A constructor first
 * builds the chart bound to `chartData`, then fills the table rows and the matching `categories`
 * with stops, stop facilities or stop areas, and then resets the chart. Each `update` call
 * rebuilds the table and chart. It tallies boardings and alightings from the scenario's transit
 * legs for each line, route and departure. A calculator turns those tallies into running on-board
 * loads in route stop order. The loads, the time-sorted departures and the vehicle capacities then
 * go to the subclass's `fillChartAndTable`, followed by `updateAttributes`.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.scharts.api.SChart;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.TId;
import com.welrania.utils.data.UniqueValue;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.RelationAttributeProvider;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.renderer.category.CategoryStepRenderer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Subclasses supply `getName`, `updateAttributes` and `fillChartAndTable`; everything else here
 * prepares the rows, the count keys and the departures they receive.
 */
abstract class AbstractVehicleLoadChart implements TransitRouteAnalysis, RelationAttributeProvider {
	private final Transit transit;
	private final Vehicles vehicles;

	private final AbstractDisplaySettingsData displaySettingsData;
	private final TransitRouteAnalysisData data;

	private final List<StopArea> transitStopAreas;
	private final List<TransitStopFacility> transitStopFacilities;
	final JFreeChart chart;
	final DefaultCategoryDataset chartData;
	/**
	 * Holds one entry per table row, in the same order. Each key is a route stop id, a stop area
	 * id or a stop facility id, depending on which init method filled it. The init methods replace
	 * the array on every update.
	 */
	UniqueValue<?>[] categories;

	DataTableModel dataTableModel;
	final JTable dataTable;

	/**
	 * Created on first use by `getChartSettings` and then kept; the init methods read
	 * `showStopIds` and `showLegend` from it.
	 */
	AbstractVehicleLoadChartSettings settings = null;

	/**
	 * Stays false in the deprecated constructor; otherwise each `initTableMultipleRoutes` call
	 * re-reads it from the display settings. `update` uses it to choose the single-route or
	 * multiple-route path.
	 */
	private boolean useStopAreas;
	private StopAreaProvider stopAreaProvider;

	final BuiltinAttributesFactory builtinAttributesFactory = new BuiltinAttributesFactory();

	/**
	 * Wraps a single line and route into analysis data. It leaves the display settings and both
	 * stop lists null, and fills the table from the first selected route.
	 */
	@Deprecated
	public AbstractVehicleLoadChart(Transit transit, TransitLine transitLine, TransitRoute transitRoute, Vehicles vehicles) {
		this.transit = transit;
		this.vehicles = vehicles;

		this.displaySettingsData = null;
		this.data = TransitRouteAnalysisDataUtils.buildTransitRouteAnalysisData(transitLine, transitRoute);

		this.useStopAreas = false;
		this.transitStopAreas = null;
		this.transitStopFacilities = null;

		// `chartData` must exist before `createChart`, because the plot is bound to this dataset
		// instance.
		dataTable = new JTable();
		chartData = new DefaultCategoryDataset();

		// The chart is created before `initChart`, because `initChart` reads and replaces the
		// chart's plot renderer, domain axis and legend.
		chart = createChart();
		initTableSingleRoute();
		initChart();
	}
	
	public AbstractVehicleLoadChart(Transit transit, Vehicles vehicles, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data) {
		this.transit = transit;
		this.vehicles = vehicles;
		this.displaySettingsData = displaySettingsData;
		this.data = data;
		
		// These final lists are created empty here and cleared and refilled on every
		// `initTableMultipleRoutes` call.
		transitStopFacilities = new ArrayList<>();
		transitStopAreas = new ArrayList<>();

		dataTable = new JTable();
		chartData = new DefaultCategoryDataset();

		chart = createChart();
		initTableMultipleRoutes();
		initChart();
	}

	/**
	 * Sets up the plot, the axes and the colours once. `initChart` later swaps in a new renderer
	 * and domain axis but copies this axis's label, font, margin, label positions and line count.
	 */
	private JFreeChart createChart () {
		// create renderer:
		CategoryStepRenderer categoryStepRenderer = new CategoryStepRenderer(false);

		// create axes:
		CategoryAxis categoryAxis = new CategoryAxis("Stop");
		// Gives most of the axis length to the gaps between categories, so each stop occupies a
		// narrow slot.
		categoryAxis.setCategoryMargin(0.9);
		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
		categoryAxis.setMaximumCategoryLabelLines(2);
		NumberAxis numberAxis = new NumberAxis("Passengers per Vehicle");

		// create plot:
		CategoryPlot categoryplot = new CategoryPlot(chartData, categoryAxis, numberAxis, categoryStepRenderer);

		// create chart:
		JFreeChart jfreechart = new JFreeChart("Vehicle loads", categoryplot);

		// customize chart:
		jfreechart.setBackgroundPaint(Color.WHITE);

		// customize plot:
		categoryplot.setAxisOffset(new RectangleInsets(5D, 5D, 5D, 5D));
		categoryplot.setBackgroundPaint(Color.LIGHT_GRAY);
		categoryplot.setDomainGridlinesVisible(true);
		categoryplot.setDomainGridlinePaint(Color.WHITE);
		categoryplot.setRangeGridlinesVisible(true);
		categoryplot.setRangeGridlinePaint(Color.WHITE);

		return jfreechart;
	}

	/**
	 * Uses only the first selected route and makes one row per route stop, in route order. Column
	 * 0 holds the stop name and column 1 the facility id. Categories are keyed by route stop id,
	 * so a stop the route passes twice gets two separate rows and keys.
	 */
	private void initTableSingleRoute() {
		TransitRoute transitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0).transitRoute;
		categories = new UniqueValue[transitRoute.getStops().size()];
		dataTableModel = new DataTableModel(transitRoute.getStops().size(), 2);
		dataTable.setModel(dataTableModel);
		CopyPasteEnabler.enable(dataTable, true, false);
		// Blocking column reordering keeps column 0 as the name and column 1 as the id.
		dataTable.getTableHeader().setReorderingAllowed(false);
		boolean withLineBreaks = true;
		boolean showStopIds = getChartSettings().showStopIds();
		int cnt = 0;
		for (TransitRouteStop stop : transitRoute.getStops()) {
			dataTableModel.setValueAt(TransitUtils.getStopName(stop.getStopFacility()), cnt, 0);
			dataTableModel.setValueAt(stop.getStopFacility().getId(), cnt, 1);
			categories[cnt] = new UniqueValue<>(
				stop.getRouteStopId(), TransitUtils.getStopAsString(stop.getStopFacility(), withLineBreaks, showStopIds)
			);
			cnt++;
		}
	}

	/**
	 * Re-reads the stop area setting and provider on each call, so a change in the display
	 * settings takes effect at the next update. Rows are either the display settings' stop areas
	 * or the selected stop facilities, each with a name and id column.
	 */
	private void initTableMultipleRoutes() {
		useStopAreas = displaySettingsData.useStopAreas();
		stopAreaProvider = useStopAreas ? displaySettingsData.getStopAreaProvider() : null;

		boolean withLineBreaks = true;
		boolean showStopIds = getChartSettings().showStopIds();

		// The lists are final and shared with `updateMultipleRoutes`, so they are emptied before
		// they are refilled rather than replaced.
		transitStopAreas.clear();
		transitStopFacilities.clear();
		transitStopFacilities.addAll(TransitRouteAnalysisDataUtils.getSelectedStopFacilities(data));

		if (useStopAreas) {
			transitStopAreas.addAll(displaySettingsData.getStopAreas());

			// In this branch the rows, categories and count keys all use stop area ids.
			categories = new UniqueValue[transitStopAreas.size()];
			int stopCount = transitStopAreas.size();
			dataTableModel = new DataTableModel(stopCount, 2);
			dataTable.setModel(dataTableModel);
			CopyPasteEnabler.enable(dataTable, true, false);
			dataTable.getTableHeader().setReorderingAllowed(false);

			int cnt = 0;
			for (StopArea stopArea : transitStopAreas) {
				dataTableModel.setValueAt(TransitUtils.getStopAreaName(stopArea), cnt, 0);
				dataTableModel.setValueAt(stopArea.getId(), cnt, 1);
				categories[cnt] = new UniqueValue<>(
					stopArea.getId(), TransitUtils.getStopAreaAsString(stopArea, withLineBreaks, showStopIds)
				);
				cnt++;
			}
		} else {
			// In this branch the rows, categories and count keys all use stop facility ids.
			categories = new UniqueValue[transitStopFacilities.size()];
			int stopCount = transitStopFacilities.size();
			dataTableModel = new DataTableModel(stopCount, 2);
			dataTable.setModel(dataTableModel);
			CopyPasteEnabler.enable(dataTable, true, false);
			dataTable.getTableHeader().setReorderingAllowed(false);

			int cnt = 0;
			for (TransitStopFacility stop : transitStopFacilities) {
				dataTableModel.setValueAt(TransitUtils.getStopName(stop), cnt, 0);
				dataTableModel.setValueAt(stop.getId(), cnt, 1);
				categories[cnt] = new UniqueValue<>(
					stop.getId(), TransitUtils.getStopAsString(stop, withLineBreaks, showStopIds)
				);
				cnt++;
			}
		}
	}

	/**
	 * Clears all columns and then all rows of the dataset, so the subclass fills an empty dataset
	 * on every update. It then installs a fresh renderer and domain axis and applies the legend
	 * setting.
	 */
	private void initChart() {
		while (chartData.getColumnCount() > 0) {
			chartData.removeColumn(0);
		}
		while (chartData.getRowCount() > 0) {
			chartData.removeRow(0);
		}

		CategoryPlot categoryPlot = (CategoryPlot)chart.getPlot();
		// A new drawing supplier restarts the colour sequence, so the first series gets the same
		// paint after every update.
		chart.getPlot().setDrawingSupplier(new DefaultDrawingSupplier());

		// create renderer:
		CategoryStepRenderer renderer = new CategoryStepRenderer(false);
		// Changes to the renderer then notify the plot, so the chart redraws.
		renderer.addChangeListener(categoryPlot);

		// customize renderer:
		renderer.setAutoPopulateSeriesStroke(false);
		renderer.setDefaultStroke(new BasicStroke(2));

		categoryPlot.setRenderer(renderer);

		// The new axis starts without the old axis's other state; the five copied properties keep
		// the appearance set in `createChart`.
		CategoryAxis domainAxis = new CategoryAxis("Stop");
		domainAxis.setLabel(categoryPlot.getDomainAxis().getLabel());
		domainAxis.setLabelFont(categoryPlot.getDomainAxis().getLabelFont());
		domainAxis.setCategoryMargin(categoryPlot.getDomainAxis().getCategoryMargin());
		domainAxis.setCategoryLabelPositions(categoryPlot.getDomainAxis().getCategoryLabelPositions());
		domainAxis.setMaximumCategoryLabelLines(categoryPlot.getDomainAxis().getMaximumCategoryLabelLines());

		categoryPlot.setDomainAxis(domainAxis);

		chart.getLegend().setVisible(getChartSettings().showLegend());
	}

	@Override
	public abstract String getName();

	/**
	 * The single-route path is taken only when stop areas are off and the analysis data qualifies
	 * for it. The multiple-route path handles everything else. `updateAttributes` runs after
	 * either path.
	 */
	@Override
	public void update(double startTime, double stopTime) {
		boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);

		if (useSingleRouteAnalysis) {
			updateSingleRoute(startTime, stopTime);
		} else {
			updateMultipleRoutes(startTime, stopTime);
		}

		updateAttributes();
	}

	/**
	 * Analyses a single departure. The single-route path receives it as a one-element list; the
	 * multiple-route path wraps it into nested maps.
	 */
	@Override
	public void update(TransitLine l, TransitRoute r, Departure d) {
		boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);

		if (useSingleRouteAnalysis) {
			updateSingleRoute(l, r, Collections.singletonList(d));
		} else {
			updateMultipleRoutes(l, r, d);
		}

		updateAttributes();
	}

	protected abstract void updateAttributes();

	private void updateSingleRoute(double startTime, double stopTime) {
		TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);
		// The window is half-open. With start 3600 and stop 7200, a departure at 3600 is included
		// and one at 7200 is not.
		List<Departure> departures = analyzedTransitRoute.transitRoute.getDepartures().stream()
			.filter(d -> d.getDepartureTime() >= startTime && d.getDepartureTime() < stopTime)
			.collect(Collectors.toList());
		updateSingleRoute(analyzedTransitRoute.transitLine, analyzedTransitRoute.transitRoute, departures);
	}

	/**
	 * Counts are keyed by route stop id rather than facility id, so on a route that visits a
	 * facility twice, each visit gets its own boardings and load.
	 */
	private void updateSingleRoute(TransitLine transitLine, TransitRoute transitRoute, Collection<Departure> analyzedDepartures) {
		initTableSingleRoute();
		initChart();

		// `Collectors.toMap` throws `IllegalStateException` if two departures share an id.
		Map<Id, Map<Id, Map<Id, Departure>>> departures = Collections.singletonMap(
			transitLine.getId(),
			Collections.singletonMap(
				transitRoute.getId(),
				analyzedDepartures.stream().collect(Collectors.toMap(d -> d.getId(), d -> d))
			)
		);

		Function<TransitLeg, TId<TransitRouteStop>> boardingIdProvider = leg -> leg.boardingStopId;
		Function<TransitLeg, TId<TransitRouteStop>> leavingIdProvider = leg -> leg.leavingStopId;
		Function<TransitRouteStop, TId<TransitRouteStop>> stopIdProvider = stop -> stop.getRouteStopId();
		// For each departure, walks the route stops in order with a running load, first
		// subtracting those leaving and then adding those entering. Missing keys read as 0.
		// Example: 3 board at A; 1 leaves and 2 board at B; 4 leave at C. The loads are then A=3,
		// B=4 and C=0.
		BiFunction<Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<TId<TransitRouteStop>>>>>, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<TId<TransitRouteStop>>>>>, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<TId<TransitRouteStop>>>>>> passengerCalculator =
			(enterCounts, leaveCounts) -> {
				Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<TId<TransitRouteStop>>>>> passengerCounts = new Object2ObjectOpenHashMap<>();
				Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<TId<TransitRouteStop>>>> routeMap = new Object2ObjectOpenHashMap<>();
				Object2ObjectMap<Id, Object2IntOpenHashMap<TId<TransitRouteStop>>> departureMap = new Object2ObjectOpenHashMap<>();
				passengerCounts.put(transitLine.getId(), routeMap);
				routeMap.put(transitRoute.getId(), departureMap);
				for (Departure departure : analyzedDepartures) {
					// These lookups find a map for every analyzed departure, because `update`
					// creates enter and leave maps for each departure in the `departures` map
					// built above from the same collection.
					Object2IntOpenHashMap<TId<TransitRouteStop>> inCounts = enterCounts.get(transitLine.getId()).get(transitRoute.getId()).get(departure.getId());
					Object2IntOpenHashMap<TId<TransitRouteStop>> outCounts = leaveCounts.get(transitLine.getId()).get(transitRoute.getId()).get(departure.getId());
					Object2IntOpenHashMap<TId<TransitRouteStop>> counts = new Object2IntOpenHashMap<>();
					departureMap.put(departure.getId(), counts);
					int passengers = 0;
					for (TransitRouteStop stop : transitRoute.getStops()) {
						int nrEntering = inCounts.getInt(stop.getRouteStopId());
						int nrLeaving = outCounts.getInt(stop.getRouteStopId());
						passengers = passengers - nrLeaving + nrEntering;
						// Each route stop id occurs once per route, so `addTo` on the new map just
						// stores the load.
						counts.addTo(stop.getRouteStopId(), passengers);
					}
				}
				return passengerCounts;
			};

		update(departures, transitRoute.getStops(), boardingIdProvider, leavingIdProvider, stopIdProvider, passengerCalculator);
	}

	/**
	 * Wraps the single departure into the line, route and departure maps so it takes the same
	 * counting path as a time window.
	 */
	private void updateMultipleRoutes(TransitLine l, TransitRoute r, Departure d) {
		Map<Id, Map<Id, Map<Id, Departure>>> departures = Collections.singletonMap(
			l.getId(),
			Collections.singletonMap(
				r.getId(),
				Collections.singletonMap(
					d.getId(),
					d
				)
			)
		);
		updateMultipleRoutes(departures);
	}

	private void updateMultipleRoutes(double startTime, double stopTime) {
		updateMultipleRoutes(getDetailedDepartures(startTime, stopTime));
	}

	/**
	 * Rebuilds the rows, then counts and accumulates loads keyed by stop area id when stop areas
	 * are on, and by stop facility id otherwise.
	 */
	private void updateMultipleRoutes(Map<Id, Map<Id, Map<Id, Departure>>> departures) {
		initTableMultipleRoutes();
		initChart();

		Map<Id, Map<Id, Departure>> emptyOuterMap = new HashMap<>();
		Map<Id, Departure> emptyInnerMap = new HashMap<>();

		// Maps each route stop's facility to the key the rows use, so the computed loads line up
		// with the table rows.
		Function<TransitStopFacility,Id> stopIdProviderForCalculation = useStopAreas ?
			(stop) -> stopAreaProvider.getStopArea(stop).getId() :
			(stop) -> stop.getId();

		BiFunction<Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<Id>>>>, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<Id>>>>, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<Id>>>>> passengerCalculator =
			(enterCounts, leaveCounts) -> {
				Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<Id>>>> passengerCounts = new Object2ObjectOpenHashMap<>();
				// Iterates over every selected route, not over `departures`. A route with no
				// departures in the map still gets an empty departure map, through the empty
				// defaults below.
				data.analyzedTransitRoutes.stream().filter(a -> a.isSelected).forEach(a -> {
					TransitLine transitLine = a.transitLine;
					TransitRoute transitRoute = a.transitRoute;

					Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<Id>>> routeMap = passengerCounts.get(transitLine.getId());
					if (routeMap == null) {
						routeMap = new Object2ObjectOpenHashMap<>();
						passengerCounts.put(transitLine.getId(), routeMap);
					}

					Object2ObjectMap<Id, Object2IntOpenHashMap<Id>> departureMap = routeMap.get(transitRoute.getId());
					if (departureMap == null) {
						departureMap = new Object2ObjectOpenHashMap<>();
						routeMap.put(transitRoute.getId(), departureMap);
					}

					for (Departure departure : departures.getOrDefault(transitLine.getId(), emptyOuterMap).getOrDefault(transitRoute.getId(), emptyInnerMap).values()) {
						Object2IntOpenHashMap<Id> inCounts = enterCounts.get(transitLine.getId()).get(transitRoute.getId()).get(departure.getId());
						Object2IntOpenHashMap<Id> outCounts = leaveCounts.get(transitLine.getId()).get(transitRoute.getId()).get(departure.getId());
						Object2IntOpenHashMap<Id> counts = new Object2IntOpenHashMap<>();
						departureMap.put(departure.getId(), counts);
						int passengers = 0;
						for (TransitRouteStop stop : transitRoute.getStops()) {
							Id stopId = stopIdProviderForCalculation.apply(stop.getStopFacility());
							int nrEntering = inCounts.getInt(stopId);
							int nrLeaving = outCounts.getInt(stopId);
							passengers = passengers - nrLeaving + nrEntering;
							// Several stops of one route can share a key, for example two
							// consecutive stops in the same stop area. `addTo` then sums their
							// loads, so loads of 5 and 6 give 11 for that key.
							counts.addTo(stopId, passengers);
						}
					}
				});
				return passengerCounts;
			};

		if (useStopAreas) {
			// If a facility belongs to several listed areas, the area put last wins. A facility in
			// no listed area maps to null, and that null becomes the leg's counting key.
			Map<Id, Id> facilityToStopAreaMap = new HashMap<>();
			transitStopAreas.stream().forEach(stopArea -> stopArea.getStops().stream().forEach(s -> facilityToStopAreaMap.put(s.getId(), stopArea.getId())));

			// Boardings and alightings are counted per stop area, so legs between facilities of
			// the same area enter and leave under one key.
			Function<TransitLeg, Id> boardingIdProvider = leg -> facilityToStopAreaMap.get(leg.getBoardingStopFacilityId(transit));
			Function<TransitLeg, Id> leavingIdProvider = leg -> facilityToStopAreaMap.get(leg.getLeavingStopFacilityId(transit));
			Function<StopArea, Id> stopIdProvider = stopArea -> stopArea.getId();

			update(departures, transitStopAreas, boardingIdProvider, leavingIdProvider, stopIdProvider, passengerCalculator);
		} else {
			Function<TransitLeg, Id> boardingIdProvider = leg -> leg.getBoardingStopFacilityId(transit);
			Function<TransitLeg, Id> leavingIdProvider = leg -> leg.getLeavingStopFacilityId(transit);

			update(departures, transitStopFacilities, boardingIdProvider, leavingIdProvider, stopIdProviderForCalculation, passengerCalculator);
		}
	}

	/**
	 * Groups the selected routes' departures in the window by line id and then by route id. When
	 * two selected routes belong to the same line, the merge function combines their route maps.
	 */
	private Map<Id, Map<Id, Map<Id, Departure>>> getDetailedDepartures(double startTime, double stopTime) {
		return data.analyzedTransitRoutes.stream().filter(a -> a.isSelected).collect(
			Collectors.toMap(
				a -> a.transitLine.getId(),
				a -> {
					Map<Id, Map<Id, Departure>> map = new HashMap<>();
					map.put(
						a.transitRoute.getId(),
						a.transitRoute.getDepartures().stream().filter(d -> d.getDepartureTime() >= startTime && d.getDepartureTime() < stopTime).collect(Collectors.toMap(d -> d.getId(), d -> d))
					);
					return map;
				},
				(a, b) -> {
					a.putAll(b);
					return a;
				}
			)
		);
	}

	/**
	 * Creates empty enter and leave maps for every departure and records each departure with its
	 * line and route ids. It collects the distinct vehicle capacities and adds one boarding and
	 * one alighting per matching transit leg. It then applies the calculator and passes everything
	 * to `fillChartAndTable`.
	 */
	private <S, T> void update(
		Map<Id, Map<Id, Map<Id, Departure>>> departures,
		List<S> stops,
		Function<TransitLeg, T> boardingIdProvider,
		Function<TransitLeg, T> leavingIdProvider,
		Function<S, T> stopIdProvider,
		BiFunction<Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>>, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>>, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>>> passengerCalculator
	) {
		// Holds distinct capacities (seats plus standing room), so two vehicles with 50 + 30
		// places add only 80 once.
		Set<Integer> vehCapacities = new HashSet<>();
		
		Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>> enterCounts = new Object2ObjectOpenHashMap<>();
		Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>> leaveCounts = new Object2ObjectOpenHashMap<>();
		List<DepartureData> list = new ArrayList<>();
		departures.entrySet().stream()
			.forEach(l -> {
				Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>> lineEnterCounts = new Object2ObjectOpenHashMap<>();
				Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>> lineLeaveCounts = new Object2ObjectOpenHashMap<>();
				enterCounts.put(l.getKey(), lineEnterCounts);
				leaveCounts.put(l.getKey(), lineLeaveCounts);
				l.getValue().entrySet().stream()
					.forEach(r -> {
						Object2ObjectMap<Id, Object2IntOpenHashMap<T>> routeEnterCounts = new Object2ObjectOpenHashMap<>();
						Object2ObjectMap<Id, Object2IntOpenHashMap<T>> routeLeaveCounts = new Object2ObjectOpenHashMap<>();
						lineEnterCounts.put(r.getKey(), routeEnterCounts);
						lineLeaveCounts.put(r.getKey(), routeLeaveCounts);
						r.getValue().values().stream()
							.forEach(d -> {
								routeEnterCounts.put(d.getId(), new Object2IntOpenHashMap<>());
								routeLeaveCounts.put(d.getId(), new Object2IntOpenHashMap<>());
								DepartureData data = new DepartureData();
								data.transitLineId = l.getKey();
								data.transitRouteId = r.getKey();
								data.departure = d;
								list.add(data);
								
								// With no vehicles given, the capacity set stays empty.
								if (vehicles != null) {
									Vehicle veh = vehicles.getVehicle(d.getVehicleId());
									vehCapacities.add(veh.getVehicleType().getSeats() + veh.getVehicleType().getStandingRoom());
								}
							});
					});
			});
		// Orders departures by departure time, then by line id, then by route id. `List.sort` is
		// stable, so entries equal on all three keep their insertion order.
		list.sort((o1, o2) -> {
			int d = Double.compare(o1.departure.getDepartureTime(), o2.departure.getDepartureTime());
			if (d == 0) {
				int t = o1.transitLineId.compareTo(o2.transitLineId);
				if (t == 0) {
					return o1.transitRouteId.compareTo(o2.transitRouteId);
				} else {
					return t;
				}
			} else {
				return d;
			}
		});
		
		Map<Id, Map<Id, Departure>> emptyOuterMap = new HashMap<>();
		Map<Id, Departure> emptyInnerMap = new HashMap<>();
		// Scans every person's legs. Only legs whose line, route and departure appear in
		// `departures` are counted.
		transit.getTransitLegs().forEach((person, legs) -> {
			for (TransitLeg leg : legs) {
				if (departures.getOrDefault(leg.lineId, emptyOuterMap).getOrDefault(leg.routeId, emptyInnerMap).containsKey(leg.departureId)) {
					// The `containsKey` check ensures this departure's maps were created in the
					// loop above, so the lookups find them. Each counted leg adds 1 at its
					// boarding key and 1 at its leaving key.
					enterCounts.get(leg.lineId).get(leg.routeId).get(leg.departureId).addTo(boardingIdProvider.apply(leg), 1);
					leaveCounts.get(leg.lineId).get(leg.routeId).get(leg.departureId).addTo(leavingIdProvider.apply(leg), 1);
				}
			}
		});
		
		// The calculator turns the per-stop boardings and alightings into on-board loads, keyed
		// the same way as the counts.
		Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>> passengerCounts = passengerCalculator.apply(enterCounts, leaveCounts);
		
		fillChartAndTable(passengerCounts, stops, list, stopIdProvider, vehCapacities);
	}

	/**
	 * Receives the loads, the row objects in table order, the time-sorted departures, the function
	 * that maps a row to its count key, and the capacities.
	 */
	abstract <S, T> void fillChartAndTable(Object2ObjectMap<Id, Object2ObjectMap<Id, Object2ObjectMap<Id, Object2IntOpenHashMap<T>>>> passengerCounts, List<S> stops, List<DepartureData> list, Function<S, T> stopIdProvider, Set<Integer> vehCapacities);

	@Override
	public JFreeChart getChart() {
		return chart;
	}

	@Override
	public AbstractVehicleLoadChartSettings getChartSettings() {
		if (settings == null) {
			settings = new AbstractVehicleLoadChartSettings();
		}
		return settings;
	}

	@Override
	public JTable getDataTable() {
		return dataTable;
	}

	@Override
	public JPanel getTableSettings() {
		return null;
	}

	@Override
	public SChart getSChart() {
		return null;
	}

	/**
	 * Makes every cell read-only. `resizeTable` sets the row count first and then the column
	 * count.
	 */
	static class DataTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		public DataTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		public void resizeTable(int rowCount, int columnCount) {
			super.setRowCount(rowCount);
			super.setColumnCount(columnCount);
		}
	}

	/**
	 * Pairs a departure with its line and route ids, which `update` uses for sorting and then
	 * passes on to `fillChartAndTable`.
	 */
	static class DepartureData {
		Id transitLineId;
		Id transitRouteId;
		Departure departure;
	}
}

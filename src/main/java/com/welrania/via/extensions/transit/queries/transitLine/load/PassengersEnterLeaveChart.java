/*
 * Builds a combined bar chart and a matching read-only table of passenger boardings, alightings
 * and in-vehicle load per stop, counted from the scenario's transit legs for a time window or for
 * one departure. Each update first rebuilds the stop categories: route stops for a single route,
 * or selected stop facilities or stop areas for several routes. It then empties the datasets and
 * the table and writes the new counts, deriving the load as a running total along each route's
 * stop order. The same per-stop numbers go into three stop attributes, whose maps only take values
 * for stops that resetStopData seeded. The chart, its two datasets and the table are created once
 * and reused by every update.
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
import com.welrania.utils.data.Time;
import com.welrania.utils.data.UniqueValue;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayStopData;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaProvider;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitStopOrAreaAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.StopAttributeProvider;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;

public class PassengersEnterLeaveChart implements TransitRouteAnalysis, StopAttributeProvider {
	private final Transit transit;

	private final AbstractDisplaySettingsData displaySettingsData;
	private final TransitRouteAnalysisData data;
	/**
	 * Stop areas in category order while stop areas are used; this list is cleared and refilled by
	 * initMultipleRoutes and stays null on an instance built by the single-route constructor.
	 */
	private final List<StopArea> transitStopAreas;
	/**
	 * Selected stop facilities in category order; like the stop area list, it is refilled on each
	 * multi-route rebuild and also feeds getStopIndices.
	 */
	private final List<TransitStopFacility> transitStopFacilities;
	/**
	 * Read from the display settings on every multi-route rebuild; while it is true, both update
	 * methods always take the multi-route path.
	 */
	private boolean useStopAreas;
	private StopAreaProvider stopAreaProvider;

	/**
	 * The JFreeChart for the plots of the entering/leaving passengers and the passengers in the vehicle.
	 */
	private final JFreeChart chart;

	/**
	 * For displaying the data points of the plot in a table.
	 */
	private final JTable dataTable;

	/**
	 * One category per table row, in the same order, so that row cnt and categories[cnt] describe
	 * the same stop; rebuilt before every update.
	 */
	private UniqueValue<?>[] categories;
	/**
	 * Holds the series "# Entering" as positive values and "# Leaving" as negative values per
	 * category.
	 */
	private DefaultCategoryDataset enterExitChartData;
	private DefaultCategoryDataset nOfPassengersChartData;
	private DataTableModel dataTableModel;

	/**
	 * Created lazily by getChartSettings, which the constructors already reach through the init
	 * methods.
	 */
	private PassengersEnterLeaveChartSettings settings = null;
	private final BuiltinAttributesFactory builtinAttributesFactory = new BuiltinAttributesFactory();
	
	/**
	 * Per-stop values handed to the stop attributes after each update, keyed by route stop id on
	 * the single-route path and by stop facility or stop area id on the multi-route path.
	 * adjustValue only changes keys already present and adds to their value, so sums build up
	 * across updates until resetStopData replaces the maps.
	 */
	private TObjectDoubleMap<Id> enteringRelationData = new TObjectDoubleHashMap<>();
	private TObjectDoubleMap<Id> leavingRelationData = new TObjectDoubleHashMap<>();
	private TObjectDoubleMap<Id> passengerRelationData = new TObjectDoubleHashMap<>();

	/**
	 * Each attribute gets a random id per chart instance, so the attributes of two charts carry
	 * distinct ids.
	 */
	private final NumericTransitStopOrAreaAttribute enteringAttribute =
			new NumericTransitStopOrAreaAttribute(builtinAttributesFactory, UUID.randomUUID().toString(),
					"# Passengers Entering");
	private final NumericTransitStopOrAreaAttribute leavingAttribute =
			new NumericTransitStopOrAreaAttribute(builtinAttributesFactory,	UUID.randomUUID().toString(),
					"# Passengers Leaving");
	private final NumericTransitStopOrAreaAttribute inVehicleAttribute =
			new NumericTransitStopOrAreaAttribute(builtinAttributesFactory, UUID.randomUUID().toString(),
					"# Passengers in Vehicle");

	/*
	 * For single transit route
	 */
	@Deprecated
	public PassengersEnterLeaveChart(Transit transit, TransitLine transitLine, TransitRoute transitRoute) {
		// The display settings and stop lists are left null, and the multi-route methods read
		// them, so an instance built here depends on update choosing the single-route branch.
		this.transit = transit;
		this.displaySettingsData = null;
		this.data = TransitRouteAnalysisDataUtils.buildTransitRouteAnalysisData(transitLine, transitRoute);
		this.transitStopAreas = null;
		this.transitStopFacilities = null;
		this.useStopAreas = false;
		this.stopAreaProvider = null;
		
		this.dataTable = new JTable();
		CopyPasteEnabler.enable(this.dataTable, true, false);
		dataTable.getTableHeader().setReorderingAllowed(false);
		// initPlot runs inside the chart constructor and creates both datasets, so it must come
		// before initSingleRoute, which sets the chart title, and initTableAndPlot, which clears
		// the datasets.
		chart = new JFreeChart("Transit Route " + transitRoute.getId(), JFreeChart.DEFAULT_TITLE_FONT, initPlot(), true);
		initSingleRoute();
		// Runs after initSingleRoute because it sizes the table from the categories.
		initTableAndPlot();
	}
	
	/*
	 * For multiple transit routes
	 */
	public PassengersEnterLeaveChart(Transit transit, AbstractDisplaySettingsData displaySettingsData,
			TransitRouteAnalysisData data) {
		this.transit = transit;
		this.displaySettingsData = displaySettingsData;
		this.data = data;
		// Both lists start empty and are filled by initMultipleRoutes, which needs the chart to
		// exist because it sets the chart title.
		this.transitStopFacilities = new ArrayList<>();
		this.transitStopAreas = new ArrayList<>();
		
		this.dataTable = new JTable();
		CopyPasteEnabler.enable(this.dataTable, true, false);
		dataTable.getTableHeader().setReorderingAllowed(false);
		chart = new JFreeChart("Multiple Transit Routes", JFreeChart.DEFAULT_TITLE_FONT, initPlot(), true);
		chart.setBackgroundPaint(Color.WHITE);
		initMultipleRoutes();
		initTableAndPlot();
	}

	private void initSingleRoute() {
		// Only the first selected route is used; categories are keyed by route stop id, the same
		// key the enter and leave counts use in updateSingleRoute.
		final TransitRoute transitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0).transitRoute;
		chart.setTitle("Transit Route " + transitRoute.getId());
		// extract the stops for the categories axis
		this.categories = new UniqueValue<?>[transitRoute.getStops().size()];
		final boolean withLineBreaks = true;
		final boolean showStopIds = getChartSettings().showStopIds();
		int cnt = 0;
		for (TransitRouteStop stop : transitRoute.getStops()) {
			this.categories[cnt] = new UniqueValue<>(stop.getRouteStopId(),
					TransitUtils.getStopAsString(stop.getStopFacility(), withLineBreaks, showStopIds));
			cnt++;
		}
	}
	
	private void initMultipleRoutes() {
		// update the transit stop facilities
		this.useStopAreas = displaySettingsData.useStopAreas();
		this.stopAreaProvider = useStopAreas ? displaySettingsData.getStopAreaProvider() : null;
		chart.setTitle("Multiple Transit Routes");
		// Both lists are reused across updates, so they are cleared first; otherwise stops from an
		// earlier update would stay as categories.
		this.transitStopAreas.clear();
		this.transitStopFacilities.clear();
		this.transitStopFacilities.addAll(TransitRouteAnalysisDataUtils.getSelectedStopFacilities(data));
		// extract the stops for the categories axis
		final boolean withLineBreaks = true;
		final boolean showStopIds = getChartSettings().showStopIds();
		// Categories follow list order here, and updateMultipleRoutes relies on that when it
		// writes row cnt with categories[cnt].
		if (useStopAreas) {
			this.transitStopAreas.addAll(displaySettingsData.getStopAreas());
			this.categories = new UniqueValue<?>[transitStopAreas.size()];
			int cnt = 0;
			for (StopArea stopArea : transitStopAreas) {
				this.categories[cnt] = new UniqueValue<>(stopArea.getId(),
						TransitUtils.getStopAreaAsString(stopArea, withLineBreaks, showStopIds));
				cnt++;
			}
		} else {
			this.categories = new UniqueValue<?>[transitStopFacilities.size()];
			int cnt = 0;
			for (TransitStopFacility stop : transitStopFacilities) {
				this.categories[cnt] = new UniqueValue<>(stop.getId(),
						TransitUtils.getStopAsString(stop, withLineBreaks, showStopIds));
				cnt++;
			}
		}
	}

	private Plot initPlot() {
		// One axis instance is shared by both subplots and the combined plot, so both plots show
		// the same stops in the same columns; labels turn 90 degrees and may span two lines,
		// matching stop labels built with line breaks.
		final CategoryAxis categoryAxis = new CategoryAxis("Stops");
		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
		categoryAxis.setMaximumCategoryLabelLines(2);
		// Y1-axis
		final ValueAxis enterExitValueAxis = new NumberAxis("# Passengers");
		// Y2-axis
		final ValueAxis nOfPassengersValueAxis = new NumberAxis("# Passengers");
		// The datasets are created here, not in the constructors, so any code that uses them must
		// run after initPlot.
		enterExitChartData = new DefaultCategoryDataset();
		nOfPassengersChartData = new DefaultCategoryDataset();
		
		/* Plot 1: bars for entering and leaving passengers */
		final CategoryPlot enterExitPlot = new CategoryPlot(enterExitChartData, categoryAxis, enterExitValueAxis,
				new StackedBarRenderer());
		enterExitPlot.setOrientation(PlotOrientation.VERTICAL);
		enterExitPlot.setBackgroundPaint(Color.LIGHT_GRAY);
		enterExitPlot.setDomainGridlinePaint(Color.WHITE);
		enterExitPlot.setRangeGridlinePaint(Color.WHITE);
		
		/* Plot 2: bars for passengers in vehicle */
		final CategoryPlot nOfPassengersPlot = new CategoryPlot(nOfPassengersChartData, categoryAxis,
				nOfPassengersValueAxis, new StackedBarRenderer());
		nOfPassengersPlot.setOrientation(PlotOrientation.VERTICAL);
		nOfPassengersPlot.setBackgroundPaint(Color.LIGHT_GRAY);
		nOfPassengersPlot.setDomainGridlinePaint(Color.WHITE);
		nOfPassengersPlot.setRangeGridlinePaint(Color.WHITE);
		
		final CombinedDomainCategoryPlot plot = new CombinedDomainCategoryPlot(categoryAxis);
		// Weights 2 and 1 give the enter/leave plot two thirds of the height and the load plot one
		// third.
		plot.add(enterExitPlot, 2);
		plot.add(nOfPassengersPlot, 1);
		return plot;
	}

	private void initTableAndPlot() {
		// Starts as one row with a column per category; updateDataTable resizes it to one row per
		// category and five columns before any values are written.
		this.dataTableModel = new DataTableModel(1, categories.length);
		dataTable.setModel(dataTableModel);
		
		// remove existing columns
		while (enterExitChartData.getColumnCount() > 0) {
			enterExitChartData.removeColumn(0);
		}
		// Removing every column drops all values of the previous update from both datasets; the
		// series keys of the enter/leave dataset are removed separately in updateDataTable.
		while (nOfPassengersChartData.getColumnCount() > 0) {
			nOfPassengersChartData.removeColumn(0);
		}
	}
	
	@Override
	public String getName() {
		return "Passengers Entering / Leaving";
	}
	
	@Override
	public void update(double startTime, double stopTime) {
		// Stop-area mode always uses the multi-route path, even when the utilities would choose
		// single-route analysis.
		final boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
		if (useSingleRouteAnalysis) {
			updateSingleRoute(startTime, stopTime);
		} else {
			updateMultipleRoutes(startTime, stopTime);
		}
		// The attributes get the maps only after all chart and table values are written.
		enteringAttribute.updateData(enteringRelationData);
		leavingAttribute.updateData(leavingRelationData);
		inVehicleAttribute.updateData(passengerRelationData);
	}
	
	private void updateSingleRoute(double startTime, double stopTime) {
		final TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);
		
		// get departures in given time window, and extract their ids
		List<Id> departures = new ArrayList<>();
		for (Departure d : analyzedTransitRoute.transitRoute.getDepartures()) {
			// The window is half-open: with 08:00 to 09:00, a departure at 08:00 is kept and one
			// at 09:00 is not.
			if (d.getDepartureTime() >= startTime && d.getDepartureTime() < stopTime) {
				departures.add(d.getId());
			}
		}
		// Pluralizes the count: 1 gives "1 departure", while 0 or 3 give "0 departures" or "3
		// departures".
		String subTitle = departures.size() + " departure" + (departures.size() == 1 ? "" : "s")
				+ " between " + Time.writeTime(startTime) + " and " + Time.writeTime(stopTime);
		updateSingleRoute(analyzedTransitRoute.transitLine, analyzedTransitRoute.transitRoute, departures, subTitle);
	}
	
	private void updateSingleRoute(TransitLine transitLine, TransitRoute transitRoute, List<Id> departures, String subTitle) {
		// load categories
		initSingleRoute();
		
		// empty data from before
		initTableAndPlot();
		
		// clear old series and set up the table columns
		updateDataTable();
		// Running in-vehicle load, carried from stop to stop along the route's stop order.
		int nrOfPassengers = 0;
		
		Id transitLineId = transitLine.getId();
		Id transitRouteId = transitRoute.getId();
		// Counts keyed by route stop id; getInt returns fastutil's default 0 for stops where no
		// leg boards or leaves.
		Object2IntOpenHashMap<TId<TransitRouteStop>> enterCounts = new Object2IntOpenHashMap<>();
		Object2IntOpenHashMap<TId<TransitRouteStop>> leaveCounts = new Object2IntOpenHashMap<>();
		transit.getTransitLegs().forEach((id, transitLegs) -> {
			for (TransitLeg leg : transitLegs) {
				// Only legs of this line, this route and one of the chosen departures are counted;
				// departures is a list, so each contains call scans it.
				if (leg.lineId.equals(transitLineId) && leg.routeId.equals(transitRouteId) && departures.contains(leg.departureId)) {
					enterCounts.addTo(leg.boardingStopId, 1);
					leaveCounts.addTo(leg.leavingStopId, 1);
				}
			}
		});
		
		int sumDeparting = 0;
		int cnt = 0;
		for (final TransitRouteStop stop : transitRoute.getStops()) {
			int nrEntering = enterCounts.getInt(stop.getRouteStopId());
			int nrLeaving = leaveCounts.getInt(stop.getRouteStopId());
			sumDeparting = sumDeparting - nrLeaving + nrEntering;
			
			dataTableModel.setValueAt(stop.getStopFacility().getName(), cnt, 0);
			dataTableModel.setValueAt(stop.getStopFacility().getId().toString(), cnt, 1);
			
			// Load after a stop is the load before, minus leaving, plus entering; with 5 entering
			// and 0 leaving at the first stop, then 2 entering and 3 leaving, the loads are 5 and
			// then 4.
			nrOfPassengers = nrOfPassengers - nrLeaving + nrEntering;
			enterExitChartData.addValue(nrEntering, "# Entering", categories[cnt]);
			// Leaving is negated so the stacked bar shows boardings above and alightings below
			// zero; the table keeps the positive count.
			enterExitChartData.addValue(-nrLeaving, "# Leaving", categories[cnt]);
			dataTableModel.setValueAt(nrEntering, cnt, 2);
			dataTableModel.setValueAt(nrLeaving, cnt, 3);
			
			nOfPassengersChartData.addValue(nrOfPassengers, "# Passengers", categories[cnt]);
			dataTableModel.setValueAt(nrOfPassengers, cnt, 4);
			cnt++;
			
			// Keys are ids rebuilt from the route stop id text, and only keys seeded by
			// resetStopData receive these values.
			enteringRelationData.adjustValue(Id.create(stop.getRouteStopId().toString()), nrEntering);
			leavingRelationData.adjustValue(Id.create(stop.getRouteStopId().toString()), nrLeaving);
			passengerRelationData.adjustValue(Id.create(stop.getRouteStopId().toString()), nrOfPassengers);
		}
		
		// update subtitle
		chart.clearSubtitles();
		// Subtitles are cleared first so only the current window or departure text is shown.
		chart.addSubtitle(new TextTitle(subTitle));
	}
	
	private void updateMultipleRoutes(double startTime, double stopTime) {
		Map<Id, Map<Id, Set<Id>>> departures = TransitRouteAnalysisDataUtils.getDepartures(data, transit, startTime, stopTime);
		// The departure count is the total size of all route-level sets across all lines.
		long cnt = departures.values().stream().flatMap(m -> m.values().stream()).flatMap(s -> s.stream()).count();
		String subTitle = cnt + " departure" + (cnt == 1 ? "" : "s") + " between " + Time.writeTime(startTime)
				+ " and " + Time.writeTime(stopTime);
		updateMultipleRoutes(departures, subTitle);
	}

	private void updateMultipleRoutes(Map<Id, Map<Id, Set<Id>>> departures, String subTitle) {
		// load categories
		initMultipleRoutes();

		// empty data from before
		initTableAndPlot();

		// clear old series and set up the table columns
		updateDataTable();

		// Maps each counted stop id to a slot in the count arrays below, all of which are sized by
		// the number of entries in this map.
		Object2IntOpenHashMap<Id> stopIndices = getStopIndices();
		int[] totalEnterCounts = new int[stopIndices.size()];
		int[] totalLeaveCounts = new int[stopIndices.size()];
		int[] totalPassengerCounts = new int[stopIndices.size()];
		// Shared empty fallbacks, so a selected route with no entry in the departure map yields an
		// empty set and is skipped at the size check.
		Map<Id, Set<Id>> emptyMap = new HashMap<>();
		Set<Id> emptySet = new HashSet<>();
		data.analyzedTransitRoutes.stream()
				.filter(r -> r.isSelected)
				.forEach(r -> {
					Set<Id> validDepartures = departures.getOrDefault(r.transitLine.getId(), emptyMap)
							.getOrDefault(r.transitRoute.getId(), emptySet);
					if (validDepartures.size() == 0) return;
					// Per-route arrays keep each route's running load based only on its own legs
					// until it is added to the totals.
					int[] enterCounts = new int[stopIndices.size()];
					int[] leaveCounts = new int[stopIndices.size()];
					int[] passengerCounts = new int[stopIndices.size()];
					
					for (Map.Entry<Id, List<TransitLeg>> e : transit.getTransitLegs().entrySet()) {
						for (TransitLeg leg : e.getValue()) {
							if (r.transitLine.getId().equals(leg.lineId) && r.transitRoute.getId().equals(leg.routeId)
									&& validDepartures.contains(leg.departureId)) {
								// Boarding and leaving stops are resolved to facility ids; an id
								// missing from the index map gives -1 and that end of the leg is
								// not counted.
								int enterIdx = stopIndices.getOrDefault(leg.getBoardingStopFacilityId(transit), -1);
								int leaveIdx = stopIndices.getOrDefault(leg.getLeavingStopFacilityId(transit), -1);
								if (enterIdx >= 0) enterCounts[enterIdx]++;
								if (leaveIdx >= 0) leaveCounts[leaveIdx]++;
							}
						}
					}
					
					// The AtomicInteger only serves as a mutable running load that the lambda can
					// update.
					AtomicInteger sumDeparting = new AtomicInteger(0);
					r.transitRoute.getStops().stream()
							.map(s -> s.getStopFacility().getId())
							.forEach(id -> {
								// getInt returns 0 for an id that is absent from the map.
								int index = stopIndices.getInt(id);
								int nrEntering = enterCounts[index];
								int nrLeaving = leaveCounts[index];
								// The running load is added with += so that a slot reached more
								// than once by a route sums every visit; at stops X, Y, Z with
								// entering 4, 1, 0 and leaving 0, 2, 3, the loads are 4, 3 and 0.
								passengerCounts[index] += sumDeparting.addAndGet(nrEntering - nrLeaving);
							});
					
					// Totals are summed over routes, so a stop served by two routes shows the sum
					// of both loads and counts.
					for (int i = 0; i < stopIndices.size(); i++) {
						totalEnterCounts[i] += enterCounts[i];
						totalLeaveCounts[i] += leaveCounts[i];
						totalPassengerCounts[i] += passengerCounts[i];
					}
				});
		
		int[] indices;
		String[] stopNames;
		Id[] stopIds;
		// Rows follow the same list the categories were built from, in the same order, so row cnt
		// and categories[cnt] name the same stop or area.
		if (useStopAreas) {
			indices = new int[transitStopAreas.size()];
			stopNames = new String[transitStopAreas.size()];
			stopIds = new Id[transitStopAreas.size()];
			for (int i = 0; i < transitStopAreas.size(); i++) {
				StopArea stopArea = transitStopAreas.get(i);
				int index = stopIndices.getInt(stopArea.getId());
				indices[i] = index;
				stopNames[i] = stopArea.getName();
				stopIds[i] = stopArea.getId();
			}
		} else {
			indices = new int[transitStopFacilities.size()];
			stopNames = new String[transitStopFacilities.size()];
			stopIds = new Id[transitStopFacilities.size()];
			for (int i = 0; i < transitStopFacilities.size(); i++) {
				TransitStopFacility stopFacility = transitStopFacilities.get(i);
				int index = stopIndices.getInt(stopFacility.getId());
				indices[i] = index;
				stopNames[i] = stopFacility.getName();
				stopIds[i] = stopFacility.getId();
			}
		}
		// Each row reads the totals through its stop's slot; a stop that no counted leg touches
		// shows zeros.
		for (int cnt = 0; cnt < indices.length; cnt++) {
			int index = indices[cnt];
			int nrEntering = totalEnterCounts[index];
			int nrLeaving = totalLeaveCounts[index];
			int nrOfPassengers = totalPassengerCounts[index];
			Id stopId = stopIds[cnt];
			
			dataTableModel.setValueAt(stopNames[cnt], cnt, 0);
			dataTableModel.setValueAt(stopId.toString(), cnt, 1);
			
			enterExitChartData.addValue(nrEntering, "# Entering", categories[cnt]);
			// Negated as on the single-route path, so alightings are drawn below zero while the
			// table keeps the positive count.
			enterExitChartData.addValue(-nrLeaving, "# Leaving", categories[cnt]);
			dataTableModel.setValueAt(nrEntering, cnt, 2);
			dataTableModel.setValueAt(nrLeaving, cnt, 3);
			
			nOfPassengersChartData.addValue(nrOfPassengers, "# Passengers", categories[cnt]);
			dataTableModel.setValueAt(nrOfPassengers, cnt, 4);
			
			// Keyed by stop facility or stop area id; as on the single-route path, only seeded
			// keys receive values.
			enteringRelationData.adjustValue(stopId, nrEntering);
			leavingRelationData.adjustValue(stopId, nrLeaving);
			passengerRelationData.adjustValue(stopId, nrOfPassengers);
		}
		
		// update subtitle
		chart.clearSubtitles();
		chart.addSubtitle(new TextTitle(subTitle));
	}
	
	private Object2IntOpenHashMap<Id> getStopIndices() {
		// Collects the facilities of each selected route in first-seen order, removing duplicates,
		// and then adds the selected stop facilities, so both traversed and displayed stops get a
		// slot.
		Set<TransitStopFacility> allTransitStopFacilities = data.analyzedTransitRoutes.stream().filter(r -> r.isSelected)
				.flatMap(r -> r.transitRoute.getStops().stream())
				.map(s -> s.getStopFacility())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		allTransitStopFacilities.addAll(transitStopFacilities);
		return TransitRouteAnalysisDataUtils.getStopIndices(data, allTransitStopFacilities, stopAreaProvider);
	}
	
	private void updateDataTable() {
		// The keys are copied to an array first, so the loop does not depend on removeRow changing
		// the dataset's key list.
		Object[] keys = enterExitChartData.getRowKeys().toArray();
		for (Object key : keys) {
			enterExitChartData.removeRow((Comparable<?>) key);
		}
		
		// Drops all old rows, then creates one empty row per category with five columns.
		dataTableModel.resizeTable(categories.length, 5);
		// Headers are set after the resize because changing the column count makes the JTable
		// rebuild its columns, which discards earlier header values.
		dataTable.getColumnModel().getColumn(0).setHeaderValue("Stop Name");
		dataTable.getColumnModel().getColumn(1).setHeaderValue("Stop ID");
		dataTable.getColumnModel().getColumn(2).setHeaderValue("# entering");
		dataTable.getColumnModel().getColumn(3).setHeaderValue("# leaving");
		dataTable.getColumnModel().getColumn(4).setHeaderValue("# passengers");
	}
	
	@Override
	public void update(TransitLine l, TransitRoute r, Departure d) {
		// Handles a single departure through the same two paths as the time-window update, with a
		// one-element list or a one-element nested map in place of the window's departures.
		boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
		if (useSingleRouteAnalysis) {
			String subTitle = "Departure at " + Time.writeTime(d.getDepartureTime());
			updateSingleRoute(l, r, Collections.singletonList(d.getId()), subTitle);
		} else {
			Map<Id, Map<Id, Set<Id>>> departures = Collections.singletonMap(l.getId(),
					Collections.singletonMap(r.getId(), Collections.singleton(d.getId())));
			String subTitle = "Departure at " + Time.writeTime(d.getDepartureTime());
			updateMultipleRoutes(departures, subTitle);
		}
		enteringAttribute.updateData(enteringRelationData);
		leavingAttribute.updateData(leavingRelationData);
		inVehicleAttribute.updateData(passengerRelationData);
	}
	
	@Override
	public JFreeChart getChart() {
		return chart;
	}
	
	@Override
	public JTable getDataTable() {
		return dataTable;
	}
	
	@Override
	public SChart getSChart() {
		return null;
	}
	
	@Override
	public PassengersEnterLeaveChartSettings getChartSettings() {
		// Created on first call and reused afterwards.
		if (settings == null)
			settings = new PassengersEnterLeaveChartSettings();
		return settings;
	}
	
	@Override
	public JPanel getTableSettings() {
		return null;
	}
	
	@Override
	public List<NumericTransitStopOrAreaAttribute> getStopAttributes() {
		// A new list on each call, always holding the same three attribute instances.
		List<NumericTransitStopOrAreaAttribute> list = new ArrayList<>();
		list.add(enteringAttribute);
		list.add(leavingAttribute);
		list.add(inVehicleAttribute);
		return list;
	}
	
	@Override
	public void resetStopData(Map<Id, DisplayStopData> stopData) {
        // Builds fresh maps with a 0.0 entry for every stop id in stopData and swaps them in,
        // which drops earlier sums and fixes which ids receive values from now on. The attributes
        // see the new maps only at the next update.
        TObjectDoubleMap<Id> enteringRelationData = new TObjectDoubleHashMap<>();
        TObjectDoubleMap<Id> leavingRelationData = new TObjectDoubleHashMap<>();
		TObjectDoubleMap<Id> passengerRelationData = new TObjectDoubleHashMap<>();
		for (Id id : stopData.keySet()) {
			enteringRelationData.adjustOrPutValue(id, 0.0, 0.0);
			leavingRelationData.adjustOrPutValue(id, 0.0, 0.0);
			passengerRelationData.adjustOrPutValue(id, 0.0, 0.0);
		}
		this.enteringRelationData = enteringRelationData;
		this.leavingRelationData = leavingRelationData;
		this.passengerRelationData = passengerRelationData;
	}
	
	private static class DataTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;
		
		public DataTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
		
		public void resizeTable(int rowCount, int columnCount) {
			// Removing all rows first means the rows added next are empty rather than keeping
			// values from the previous update.
			super.setRowCount(0);
			super.setRowCount(rowCount);
			super.setColumnCount(columnCount);
		}
	}
}

/*
 * Draws a route-time diagram with JFreeChart and fills a matching JTable: x is time in seconds and
 * y is a stop index. The "Schedule" series adds route stop offsets to each departure time, and the
 * "Simulation" series uses the stop data of transit assignments. Both update methods rebuild the
 * stop labels (categories), stopCount and the table model through an init method, then refresh the
 * axis labels, and only then fill the series and table columns. In single route mode y indexes the
 * stops of the selected route; otherwise it indexes the selected stop facilities or the display
 * stop areas. useStopAreas is set only by initMultipleRoutes and is read by both update methods.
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
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TransitRouteScheduleChart implements TransitRouteAnalysis {

	private final Transit transit;
	private final AbstractDisplaySettingsData displaySettingsData;
	private final TransitRouteAnalysisData data;
	private final List<StopArea> transitStopAreas;
	private final List<TransitStopFacility> transitStopFacilities;

	private final JTable dataTable;
	private final JFreeChart chart;
	private final XYSeriesCollection dataset;

	/**
	 * Y-axis labels, one per stop index; each init method replaces this array, so updateCategories
	 * must run afterwards to give the axis a formatter holding the new array.
	 */
	private String[] categories;
	/**
	 * Number of stop rows; the table has stopCount * 2 + 1 rows: row 0 is a header, row 2i+1 is
	 * the arrival and row 2i+2 is the departure of stop i.
	 */
	private int stopCount;

	/**
	 * Created lazily; the init methods read showStopIds through it, so the constructor already
	 * creates it.
	 */
	private TransitRouteScheduleChartSettings settings = null;
	/**
	 * Snapshot of the display setting, taken only in initMultipleRoutes, which both update
	 * overloads rely on when choosing the mode.
	 */
	private boolean useStopAreas;

	public TransitRouteScheduleChart(Transit transit, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data) {
		this.transit = transit;
		this.displaySettingsData = displaySettingsData;
		this.data = data;
		transitStopAreas = new ArrayList<>();
		transitStopFacilities = new ArrayList<>();
		dataTable = new JTable();
		dataset = new XYSeriesCollection();
		// Empty range axis label because the y ticks show stop names; legend on, no tooltips or
		// URLs.
		chart = ChartFactory.createXYLineChart("Route-Time Diagram", "time", "", dataset, PlotOrientation.VERTICAL, true, false, false);
		
		// Must run before initChart, because updateCategories builds its formatter from the
		// categories filled here.
		initMultipleRoutes();
		
		initChart();
	}

	private void initSingleRoute() {
		// Needs at least one selected route; only the first one is charted.
		TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);
		chart.setTitle("Route-Time Diagram, Route = " + analyzedTransitRoute.transitRoute.getId());
		
		stopCount = analyzedTransitRoute.transitRoute.getStops().size();
		// Example: a route with 3 stops gives 7 rows, where row 0 holds line and route id, rows 1
		// and 2 hold stop 0, and rows 5 and 6 hold stop 2.
		dataTable.setModel(new CustomTableModel(stopCount * 2 + 1, 3).columnNames("Stop Id", "Stop name", "dep/arr"));
		dataTable.setValueAt(analyzedTransitRoute.transitLine.getId().toString(), 0, 0);
		dataTable.setValueAt(analyzedTransitRoute.transitRoute.getId().toString(), 0, 1);
		categories = new String[stopCount];
		boolean withLineBreaks = false;
		int cnt = 0;
		for (TransitRouteStop stop : analyzedTransitRoute.transitRoute.getStops()) {
			String name = stop.getStopFacility().getName();
			dataTable.setValueAt(stop.getStopFacility().getId().toString(), cnt * 2 + 1, 0);
			dataTable.setValueAt(name == null ? "" : name, cnt * 2 + 1, 1);
			dataTable.setValueAt("arr", cnt * 2 + 1, 2);
			dataTable.setValueAt(stop.getStopFacility().getId().toString(), cnt * 2 + 2, 0);
			dataTable.setValueAt(name == null ? "" : name, cnt * 2 + 2, 1);
			dataTable.setValueAt("dep", cnt * 2 + 2, 2);
			categories[cnt] = TransitUtils.getStopAsString(stop.getStopFacility(), withLineBreaks, getChartSettings().showStopIds());
			cnt++;
		}
	}

	private void initMultipleRoutes() {
		useStopAreas = displaySettingsData.useStopAreas();
		chart.setTitle("Route-Time Diagram");
		
		transitStopAreas.clear();
		transitStopFacilities.clear();
		// Filled in both branches, but it drives row layout and indexing only when stop areas are
		// off.
		transitStopFacilities.addAll(TransitRouteAnalysisDataUtils.getSelectedStopFacilities(data));
		boolean withLineBreaks = false;

		if (useStopAreas) {
			// Stop areas come from the display settings, not from the selected routes.
			transitStopAreas.addAll(displaySettingsData.getStopAreas());
			stopCount = transitStopAreas.size();
			dataTable.setModel(new CustomTableModel(stopCount * 2 + 1, 3).columnNames("Stop Id", "Stop name", "dep/arr"));
			dataTable.setValueAt(TransitRouteAnalysisDataUtils.getTransitLineLabel(data), 0, 0);
			dataTable.setValueAt(TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data), 0, 1);
			categories = new String[stopCount];
			int cnt = 0;
			for (StopArea stopArea : transitStopAreas) {
				String name = TransitUtils.getStopAreaName(stopArea);
				dataTable.setValueAt(stopArea.getId().toString(), cnt * 2 + 1, 0);
				dataTable.setValueAt(name == null ? "" : name, cnt * 2 + 1, 1);
				dataTable.setValueAt("arr", cnt * 2 + 1, 2);
				dataTable.setValueAt(stopArea.getId().toString(), cnt * 2 + 2, 0);
				dataTable.setValueAt(name == null ? "" : name, cnt * 2 + 2, 1);
				dataTable.setValueAt("dep", cnt * 2 + 2, 2);
				categories[cnt] = TransitUtils.getStopAreaAsString(stopArea, withLineBreaks, getChartSettings().showStopIds());
				cnt++;
			}
		}
		else {
			stopCount = transitStopFacilities.size();
			dataTable.setModel(new CustomTableModel(stopCount * 2 + 1, 3).columnNames("Stop Id", "Stop name", "dep/arr"));
			dataTable.setValueAt(TransitRouteAnalysisDataUtils.getTransitLineLabel(data), 0, 0);
			dataTable.setValueAt(TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data), 0, 1);
			categories = new String[stopCount];
			int cnt = 0;
			for (TransitStopFacility stop : transitStopFacilities) {
				String name = TransitUtils.getStopName(stop);
				dataTable.setValueAt(stop.getId().toString(), cnt * 2 + 1, 0);
				dataTable.setValueAt(name == null ? "" : name, cnt * 2 + 1, 1);
				dataTable.setValueAt("arr", cnt * 2 + 1, 2);
				dataTable.setValueAt(stop.getId().toString(), cnt * 2 + 2, 0);
				dataTable.setValueAt(name == null ? "" : name, cnt * 2 + 2, 1);
				dataTable.setValueAt("dep", cnt * 2 + 2, 2);
				categories[cnt] = TransitUtils.getStopAsString(stop, withLineBreaks, getChartSettings().showStopIds());
				cnt++;
			}
		}
	}

	private void updateCategories() {
		NumberAxis axis = (NumberAxis) ((XYPlot) chart.getPlot()).getRangeAxis();
		// A tick unit of 1 puts one tick on each integer stop index, labelled by its category.
		axis.setTickUnit(new NumberTickUnit(1, new MyCategoriesFormatter(categories)));
	}

	private void initChart() {
		NumberAxis axis = (NumberAxis) ((XYPlot) chart.getPlot()).getDomainAxis();
		// Major ticks every 3600 seconds, labelled in hours, with 6 minor ticks between them.
		axis.setTickUnit(new NumberTickUnit(3600, new MyTimeFormatter(), 6));
		updateCategories();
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
	public String getName() {
		return "Route-Time Diagram";
	}

	@Override
	public SChart getSChart() {
		return null;
	}

	@Override
	public TransitRouteScheduleChartSettings getChartSettings() {
		if (settings == null)
			settings = new TransitRouteScheduleChartSettings(chart);
		return settings;
	}

	@Override
	public JPanel getTableSettings() {
		return null;
	}

	@Override
	public void update(double startTime, double stopTime) {
		// Single route mode needs stop areas off and the data to ask for it; otherwise rows come
		// from stop facilities or areas.
		boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
		if (useSingleRouteAnalysis)
			updateSingleRoute(startTime, stopTime);
		else
			updateMultipleRoutes(startTime, stopTime);
	}

	private void updateSingleRoute(double startTime, double stopTime) {
		initSingleRoute();
		updateCategories();

		TransitRouteAnalysisData.AnalyzedTransitRoute analyzedTransitRoute = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).get(0);
		// Half-open window: with 3600 to 7200, a departure at 3600 is kept and one at 7200 is not.
		List<Departure> list = analyzedTransitRoute.transitRoute.getDepartures().stream().filter(d -> d.getDepartureTime() >= startTime && d.getDepartureTime() < stopTime).collect(Collectors.toList());
		Map<TransitLine, Map<TransitRoute, List<Departure>>> departures = Collections.singletonMap(analyzedTransitRoute.transitLine, Collections.singletonMap(analyzedTransitRoute.transitRoute, list));

		AtomicInteger index = new AtomicInteger(0);
		Object2IntOpenHashMap<TId<TransitRouteStop>> indexMap = new Object2IntOpenHashMap<>();
		// Keyed by route stop id, not facility, so a route visiting one facility twice gets two
		// rows; stops A, B, C map to 0, 1, 2.
		analyzedTransitRoute.transitRoute.getStops().stream().map(s -> s.getRouteStopId()).forEach(s -> indexMap.put(s, index.getAndIncrement()));
		// Stops not in the map give -1, which update skips.
		Function<TransitRouteStop, Integer> stopIndexProvider = stop -> indexMap.getOrDefault(stop.getRouteStopId(), -1);

		update(departures, stopIndexProvider);
	}

	private void updateMultipleRoutes(double startTime, double stopTime) {
		Map<TransitLine, Map<TransitRoute, List<Departure>>> departures = getDetailedDepartures(startTime, stopTime);
		updateMultipleRoutes(departures);
	}
	
	/**
	 * Charts one given departure; the row indices come from r's stops while the title and row
	 * labels come from the selected route.
	 */
	public void updateSingleRoute(TransitLine l, TransitRoute r, Departure d) {
		initSingleRoute();
		updateCategories();

		Map<TransitLine, Map<TransitRoute, List<Departure>>> departures = Collections.singletonMap(l, Collections.singletonMap(r, Collections.singletonList(d)));

		AtomicInteger index = new AtomicInteger(0);
		Object2IntOpenHashMap<TId<TransitRouteStop>> indexMap = new Object2IntOpenHashMap<>();
		r.getStops().stream().map(s -> s.getRouteStopId()).forEach(s -> indexMap.put(s, index.getAndIncrement()));
		Function<TransitRouteStop, Integer> stopIndexProvider = stop -> indexMap.getOrDefault(stop.getRouteStopId(), -1);

		update(departures, stopIndexProvider);
	}

	private void updateMultipleRoutes(Map<TransitLine, Map<TransitRoute, List<Departure>>> departures) {
		initMultipleRoutes();
		updateCategories();

		AtomicInteger index = new AtomicInteger(0);
		// Keyed by facility id, so a facility served by several routes shares one row.
		Object2IntOpenHashMap<Id> indexMap = new Object2IntOpenHashMap<>();
		if (useStopAreas) {
			transitStopAreas.stream().forEach(sa -> {
				int i = index.getAndIncrement();
				// Every facility in an area gets that area's index; a facility listed in two areas
				// keeps the later area's index, since put overwrites.
				sa.getStops().forEach(s -> indexMap.put(s.getId(), i));
			});
		}
		else {
			transitStopFacilities.stream().forEach(s -> indexMap.put(s.getId(), index.getAndIncrement()));
		}
		// Facilities outside the chosen rows map to -1 and are skipped.
		Function<TransitRouteStop, Integer> stopIndexProvider = stop -> indexMap.getOrDefault(stop.getStopFacility().getId(), -1);

		update(departures, stopIndexProvider);
	}

	@Override
	public void update(TransitLine l, TransitRoute r, Departure d) {
		boolean useSingleRouteAnalysis = !useStopAreas && TransitRouteAnalysisDataUtils.useSingleRouteAnalysis(data);
		if (useSingleRouteAnalysis)
			updateSingleRoute(l, r, d);
		else {
			Map<TransitLine, Map<TransitRoute, List<Departure>>> departures = Collections.singletonMap(l, Collections.singletonMap(r, Collections.singletonList(d)));
			updateMultipleRoutes(departures);
		}
	}
	
	private void update(Map<TransitLine, Map<TransitRoute, List<Departure>>> departureData, Function<TransitRouteStop, Integer> stopIndexProvider) {
		// Both series are rebuilt from scratch on each call.
		dataset.removeAllSeries();
		// Arguments are autoSort false and duplicate x allowed, so points stay in trip order and
		// each trip draws as a connected path.
		XYSeries targetValues = new XYSeries("Schedule", false, true);
		XYSeries actualValues = new XYSeries("Simulation", false, true);
		List<DepartureData> list = new ArrayList<>();
		departureData.entrySet().stream().forEach(entry -> {
			TransitLine transitLine = entry.getKey();
			entry.getValue().entrySet().stream().forEach(entry2 -> {
				TransitRoute transitRoute = entry2.getKey();
				int numRouteStops = transitRoute.getStops().size();
				List<Departure> departures = entry2.getValue();
				// Per route, lets the assignment loop below find the DepartureData of a departure
				// id.
				Map<Id, DepartureData> currentDepartures = new HashMap<>();
				for (Departure d : departures) {
					DepartureData data = new DepartureData();
					data.transitLineId = transitLine.getId();
					data.transitRouteId = transitRoute.getId();
					data.departure = d;
					list.add(data);
					currentDepartures.put(d.getId(), data);
					
					// One cell per table row; "-" stays where the trip has no time for that row.
					data.targetCol = new Object[stopCount * 2 + 1];
					for (int i = 0; i < stopCount * 2 + 1; i++)
						data.targetCol[i] = "-";
					data.targetCol[0] = "scheduled";
					double departure = d.getDepartureTime();
					int routeIndex = 0;
					for (TransitRouteStop stop : transitRoute.getStops()) {
						int index = stopIndexProvider.apply(stop);
						if (index >= 0) {
							double arrOffset = stop.getArrivalOffset();
							double depOffset = stop.getDepartureOffset();
							// A missing offset is taken from the other one; if both are undefined
							// the stop adds no point.
							if (Time.isUndefinedtime(arrOffset))
								arrOffset = depOffset;
							if (Time.isUndefinedtime(depOffset))
								depOffset = arrOffset;
							if (!Time.isUndefinedtime(depOffset)) {
								// Two points at the same y draw the dwell; departure 28800 with
								// offsets 120 and 180 gives (28920, i) and (28980, i).
								targetValues.add(departure + arrOffset, index);
								targetValues.add(departure + depOffset, index);
								// routeIndex counts every route stop, mapped or not, so the first
								// route stop gets no arrival cell and the last none for departure.
								if (routeIndex != 0)
									data.targetCol[2 * index + 1] = Time.writeTime(departure + arrOffset);
								if (routeIndex != numRouteStops - 1)
									data.targetCol[2 * index + 2] = Time.writeTime(departure + depOffset);
							}
						}
						routeIndex++;
					}
					// A null y breaks the line, so consecutive trips are not joined.
					targetValues.add(0, null);
				}
				
				Set<Id> departureIds = departures.stream().map(d1 -> d1.getId()).collect(Collectors.toSet());
				// Collectors.toMap throws IllegalStateException if two route stops share a route
				// stop id.
				Map<TId<TransitRouteStop>, TransitRouteStop> stopMapping = transitRoute.getStops().stream().collect(Collectors.toMap(s -> s.getRouteStopId(), s -> s));
				List<TransitAssignment> assignments = new ArrayList<>(transit.getTransitAssignmentsForLineRoute(transitLine.getId(), transitRoute.getId()));
				// Sorted by departure time, so simulated trips are added in time order.
				assignments.sort((TransitAssignment a1, TransitAssignment a2) -> Double.compare(a1.departureTime, a2.departureTime));
				for (TransitAssignment ta : assignments) {
					// Skips assignments for departures outside this call's list, such as those
					// outside the time window.
					if (!departureIds.contains(ta.departureId))
						continue;
					DepartureData data = currentDepartures.get(ta.departureId);
					
					data.actualCol = new Object[stopCount * 2 + 1];
					for (int i = 0; i < stopCount * 2 + 1; i++)
						data.actualCol[i] = "-";
					data.actualCol[0] = "simulated";
					int routeIndex = 0;
					for (TransitStopData stopData : ta.stopData) {
						TransitRouteStop stop = stopMapping.get(stopData.routeStopId);
						int index = stopIndexProvider.apply(stop);
						if (index >= 0) {
							// Simulated times are absolute seconds, unlike the scheduled offsets
							// above.
							actualValues.add(stopData.arrivalTime, index);
							actualValues.add(stopData.departureTime, index);
							if (routeIndex != 0)
								data.actualCol[2 * index + 1] = Time.writeTime(stopData.arrivalTime);
							if (routeIndex != numRouteStops - 1)
								data.actualCol[2 * index + 2] = Time.writeTime(stopData.departureTime);
						}
						routeIndex++;
					}
					actualValues.add(0, null);
				}
			});
		});
		dataset.addSeries(targetValues);
		dataset.addSeries(actualValues);

		// increase upper bound of the time axis to 24h if necessary
		double chartUpperBound = chart.getXYPlot().getDomainAxis().getUpperBound();
		double upperBound = 24 * 3600;
		// Grows from 86400 in steps of 3600 until it reaches the current bound: 90000 stays 90000,
		// 91000 becomes 93600.
		for (; upperBound < chartUpperBound; upperBound += 3600);
		chart.getXYPlot().getDomainAxis().setUpperBound(upperBound);

		// sort table columns by departure
		list.sort((o1, o2) -> {
			int d = Double.compare(o1.departure.getDepartureTime(), o2.departure.getDepartureTime());
			if (d == 0) {
				int t = o1.transitLineId.compareTo(o2.transitLineId);
				if (t == 0)
					return o1.transitRouteId.compareTo(o2.transitRouteId);
				return t;
			}
			return d;
		});
		
		CustomTableModel model = (CustomTableModel) dataTable.getModel();
		// Line ids join column names only with several lines, route ids also with several routes
		// in the one line; for example "d1 / L1 / R2".
		boolean hasMultipleTransitLines = departureData.size() > 1;
		// An empty departureData has no routes, so next() is only called when a line exists.
		boolean hasMultipleTransitRoutes = hasMultipleTransitLines || (!departureData.isEmpty() && departureData.values().iterator().next().size() > 1);
		list.stream().forEach(dd -> {
			String name = dd.departure.getId().toString();
			if (hasMultipleTransitLines)
				name += " / " + dd.transitLineId.toString();
			if (hasMultipleTransitRoutes)
				name += " / " + dd.transitRouteId.toString();
			// All scheduled columns come first, then the simulated ones in the same order.
			model.addColumn(name, dd.targetCol);
		});
		list.stream().forEach(dd -> {
			String name = dd.departure.getId().toString();
			if (hasMultipleTransitLines)
				name += " / " + dd.transitLineId.toString();
			if (hasMultipleTransitRoutes)
				name += " / " + dd.transitRouteId.toString();
			model.addColumn(name, dd.actualCol);
		});
		dataTable.setModel(model);
	}

	private Map<TransitLine, Map<TransitRoute, List<Departure>>> getDetailedDepartures(double startTime, double stopTime) {
		// Keyed by line; the merge function collects the routes of a line into one map, and the
		// same route twice keeps the later list.
		return data.analyzedTransitRoutes.stream().filter(a -> a.isSelected).collect(Collectors.toMap(a -> a.transitLine, a -> {
			Map<TransitRoute, List<Departure>> map = new HashMap<>();
			map.put(a.transitRoute, a.transitRoute.getDepartures().stream().filter(d -> d.getDepartureTime() >= startTime && d.getDepartureTime() < stopTime).collect(Collectors.toList()));
			return map;
		}, (a, b) -> {
			a.putAll(b);
			return a;
		}));
	}

	/**
	 * Turns a y tick value into a stop label; values outside the array get an empty label.
	 */
	private static class MyCategoriesFormatter extends NumberFormat {

		private final String[] categories;

		public MyCategoriesFormatter(String[] categories) {
			this.categories = categories;
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			if (number < 0 || number >= categories.length) {
				return toAppendTo;
			}
			// The cast truncates, so 2.0 shows categories[2].
			return toAppendTo.append(categories[(int) number]);
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			if (number < 0 || number >= categories.length) {
				return toAppendTo;
			}
			return toAppendTo.append(categories[(int) number]);
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return null;
		}

	}

	private static class MyTimeFormatter extends NumberFormat {

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// Converts seconds to whole hours by integer division: 5400 gives 1, 90000 gives 25,
			// with no wrap at 24.
			return toAppendTo.append((int) number / 3600);
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append((int) number / 3600);
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return null;
		}

	}

	/**
	 * One departure's table data: scheduled and simulated cells, each sized to the table's row
	 * count.
	 */
	static class DepartureData {
		Id transitLineId;
		Id transitRouteId;
		Departure departure;
		Object[] targetCol;
		Object[] actualCol;
	}
}

/*
 * Builds a read-only, copyable Swing table of departures from a chosen set of stops, showing the
 * line and the route's destination. The constructor collects stop ids from the given stops, or
 * else from the given areas, and finds each schedule route calling at one of them. With
 * per-vehicle transit assignments present, fillTable lists scheduled, actual and delta departure
 * times from the recorded stop data; otherwise fillScenarioOnlyTable lists schedule times alone.
 * createTable is called before filling because both fill methods write into its model.
 */
package com.welrania.via.extensions.transit.queries.transitQuery;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.gui.ViaChartProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.JFreeChart;

class DepartureTable implements ViaChartProvider {
	/**
	 * Five columns with assignment data, three without; rows added later must match that width.
	 */
	private final JTable table;

	/**
	 * The delta comparator only looks at its length, treating a one-character cell as this
	 * placeholder.
	 */
	private static final String invalidEntry = "-";

	public DepartureTable(
		List<TransitStopFacility> stops, List<StopArea> areas,
		TransitSchedule schedule, Scenario scenario) {

		Transit transit = scenario.transit();

		// A non-empty assignment map selects the layout with actual and delta columns for the
		// whole table.
		boolean hasActualData = !transit.getTransitAssignmentsPerVehicle().isEmpty();
		table = createTable(hasActualData);

		// Areas are used only when stops is null; with both null no route matches and the table
		// stays empty.
		Set<Id> stopIds = new HashSet<>();
		if (stops != null) {
			for (TransitStopFacility stop : stops) {
				stopIds.add(stop.getId());
			}
		} else if (areas != null) {
			for (StopArea area : areas) {
				for (TransitStopFacility stop : area.getStops()) {
					stopIds.add(stop.getId());
				}
			}
		}

		// find lines/routes that visit these stops
		Map<Id, List<Id>> linesRoutesServingStops = new HashMap<>();
		for (TransitLine line : schedule.getTransitLines()) {
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop s : route.getStops()) {
					if (stopIds.contains(s.getStopFacility().getId())) {
						// Each route is recorded at most once under its line, however many
						// selected stops it calls at.
						List<Id> routesServingStops = linesRoutesServingStops.computeIfAbsent(line.getId(),
								k -> new ArrayList<>(4));
						routesServingStops.add(route.getId());
						// list each route only once
						break;
					}
				}
			}
		}

		if (hasActualData) {
			fillTable(transit, schedule, stopIds, linesRoutesServingStops);
		} else {
			fillScenarioOnlyTable(transit, schedule, stopIds, linesRoutesServingStops);
		}
	}

	/**
	 * For each selected route, adds one row per departure at every route stop in the set, timed at
	 * departure time plus the stop's departure offset; e.g. a departure at 07:30:00 and an offset
	 * of 00:05:00 give 07:35:00. Every stop, the first included, is checked.
	 */
	private void fillScenarioOnlyTable(Transit transit, TransitSchedule schedule, Set<Id> stopIds, Map<Id, List<Id>> linesRoutesServingStops) {
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();

		for (Map.Entry<Id, List<Id>> e : linesRoutesServingStops.entrySet()) {

			TransitLine line = schedule.getTransitLine(e.getKey());
			String lineName = line.getId().toString();

			for (Id transitRouteId : e.getValue()) {
				TransitRoute route = line.getRoute(transitRouteId);

				List<TransitRouteStop> routeStops = route.getStops();

				// get destination of the route
				TransitRouteStop lastStop = route.getStops().get(route.getStops().size() - 1);
				// Uses the facility id when the last stop has no name.
				String destination = lastStop.getStopFacility().getName() == null ?
						lastStop.getStopFacility().getId().toString() : lastStop.getStopFacility().getName();

				for (TransitRouteStop routeStop : routeStops) {
					if (stopIds.contains(routeStop.getStopFacility().getId())) {
						double offset = routeStop.getDepartureOffset();
						// There is no fallback to the arrival offset here: a stop without a finite
						// departure offset adds no rows, which also drops the final stop when it
						// has none.
						if (Double.isFinite(offset)) {
							for (Departure d : route.getDepartures()) {
								double time = d.getDepartureTime() + offset;
								String scheduleTime = Time.writeTime(time, Time.TimeFormat.HH_MM_SS);
								tableModel.addRow(new Object [] { scheduleTime, lineName, destination });
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Walks every assignment of every vehicle, keeping those whose line and route serve the stops.
	 * For each selected stop record except the last, it writes the recorded departure, the planned
	 * time (assignment departure time plus stop offset) and actual minus planned; e.g. planned
	 * 07:35:00 and actual 07:36:10 give 00:01:10.
	 */
	private void fillTable(Transit transit, TransitSchedule schedule, Set<Id> stopIds, Map<Id, List<Id>> linesRoutesServingStops) {
		DefaultTableModel tableModel = (DefaultTableModel) table.getModel();

		List<Id> emptyList = Collections.emptyList();
		for (List<TransitAssignment> assignments : transit.getTransitAssignmentsPerVehicle().values()) {

			for (TransitAssignment assignment : assignments) {
				// A line serving none of the stops gets the shared empty list stored under its id,
				// so this assignment and later ones of that line are skipped.
				if (!linesRoutesServingStops
						.computeIfAbsent(assignment.lineId, k -> emptyList)
						.contains(assignment.routeId)) {
					continue;
				}

				TransitLine line = schedule.getTransitLine(assignment.lineId);
				String lineName = line.getId().toString();
				TransitRoute route = line.getRoute(assignment.routeId);

				List<TransitRouteStop> routeStops = route.getStops();

				// get destination of the route
				TransitRouteStop lastStop = route.getStops().get(route.getStops().size() - 1);
				String destination = lastStop.getStopFacility().getName() == null ?
					lastStop.getStopFacility().getId().toString() : lastStop.getStopFacility().getName();

				List<TransitStopData> stopData = assignment.stopData;
				// With fewer than two records the loop adds nothing; a vehicle ending its run at a
				// selected stop adds no departure there.
				for (int i = 0; i < stopData.size() - 1; i++) { // the last stop is skipped
					TransitStopData d = stopData.get(i);

					if (stopIds.contains(d.stopFacilityId)) {
						String actualTime = Time.writeTime(d.departureTime, Time.TimeFormat.HH_MM_SS);

						// Pairs the record with the route stop at the same position before falling
						// back to a search.
						TransitRouteStop routeStop = routeStops.get(i);
						if (!d.stopFacilityId.equals(routeStop.getStopFacility().getId())) {
							// i-th stop info not matching stopData at index i, search matching one
							routeStop = null;
							// Only later route stops are searched; with no match routeStop stays
							// null, making the planned time and delta NaN.
							for (int j = i+1; j < routeStops.size(); j++) {
								if (d.stopFacilityId.equals(routeStops.get(j).getStopFacility().getId())) {
									routeStop = routeStops.get(j);
									break;
								}
							}
						}

						// The order is the reverse of the arrival table: departure offset first,
						// arrival offset only when that is not finite.
						double offset = routeStop != null ? routeStop.getDepartureOffset() : Double.NaN;
						if (!Double.isFinite(offset)) {
							// no departure offset, fall back to the arrival offset
							offset = routeStop != null ? routeStop.getArrivalOffset() : Double.NaN;
						}
						// The assignment's departureId selects the scheduled departure the offset
						// is added to.
						double plannedTime = route.getDeparture(assignment.departureId).getDepartureTime() + offset;

						String scheduleTime = Time.writeTime(plannedTime, Time.TimeFormat.HH_MM_SS);
						String deltaTimeString = Time.writeTime(d.departureTime - plannedTime, Time.TimeFormat.HH_MM_SS);
						tableModel.addRow(new Object [] { scheduleTime, actualTime, deltaTimeString, lineName, destination });
					}
				}
			}
		}
	}

	@Override
	public JTable getDataTable() { return table; }

	@Override
	public JPanel getSettingsPanel() { return null; }

	@Override
	public JFreeChart getChart() { return null; }

	/**
	 * The flag must agree with the fill method the constructor picks, since both take it from the
	 * same assignment check.
	 */
	private JTable createTable(boolean hasActualDepartureTimes) {
		if (hasActualDepartureTimes) {
			DefaultTableModel model = new CustomTableModel(0, 5)
					.columnNames("scheduled Time", "actual Time", "delta Time", "Line", "Destination")
					.makeReadOnly();
			JTable table = new JTable(model);
			CopyPasteEnabler.enable(table, true, false);

			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
			table.setRowSorter(sorter);

			table.getColumnModel().getColumn(0).setPreferredWidth(115);
			table.getColumnModel().getColumn(1).setPreferredWidth(115);
			table.getColumnModel().getColumn(2).setPreferredWidth(115);
			table.getColumnModel().getColumn(3).setPreferredWidth(150);
			table.getColumnModel().getColumn(4).setPreferredWidth(300);
			// Line and destination columns are not sortable.
			sorter.setSortable(3, false);
			sorter.setSortable(4, false);

			// Rows start sorted by scheduled time, then actual time, then delta, ascending.
			List<RowSorter.SortKey> sortKeys = new ArrayList<>();
			sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
			sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
			sortKeys.add(new RowSorter.SortKey(2, SortOrder.ASCENDING));
			sorter.setSortKeys(sortKeys);

			// Placeholder-length cells compare equal to each other and sort after all others;
			// other cells compare by Time.parseTime value.
			sorter.setComparator(2, new Comparator<String>() {
				final int invalidEntryLength = invalidEntry.length();

				@Override
				public int compare(String name1, String name2) {
					int l1 = name1.length(), l2 = name2.length();
					if (l1 == invalidEntryLength && l2 == invalidEntryLength) return 0;
					if (l1 == invalidEntryLength && l2 != invalidEntryLength) return 1;
					if (l1 != invalidEntryLength && l2 == invalidEntryLength) return -1;
					double time1 = Time.parseTime(name1);
					double time2 = Time.parseTime(name2);
					return Double.compare(time1, time2);
				}
			});
			return table;
		} else {
			DefaultTableModel model = new CustomTableModel(0, 3)
					.columnNames("Time", "Line", "Destination")
					.makeReadOnly();
			JTable table = new JTable(model);
			CopyPasteEnabler.enable(table, true, false);

			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
			table.setRowSorter(sorter);

			table.getColumnModel().getColumn(0).setPreferredWidth(100);
			table.getColumnModel().getColumn(1).setPreferredWidth(150);
			table.getColumnModel().getColumn(2).setPreferredWidth(300);
			// Only the time column sorts here, starting ascending.
			sorter.setSortable(1, false);
			sorter.setSortable(2, false);

			List<RowSorter.SortKey> sortKeys = new ArrayList<>();
			sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
			sorter.setSortKeys(sortKeys);
			return table;
		}
	}
}

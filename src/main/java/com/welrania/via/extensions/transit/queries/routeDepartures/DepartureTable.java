/*
 * Builds a read-only, three-column Swing table listing every departure that leaves one stop or a
 * set of stops. It walks each line, route and route stop of the schedule. For every matching stop
 * with a defined departure offset, it adds one row per departure of that route. The table is then
 * exposed through the chart-provider interface, which supplies no chart and no settings.
 */
package com.welrania.via.extensions.transit.queries.routeDepartures;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitRouteStop;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.gui.ViaChartProvider;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.jfree.chart.JFreeChart;

/**
 * Only the data table of the provider interface is filled in. The settings panel and the chart are
 * both null.
 */
class DepartureTable implements ViaChartProvider {

	/**
	 * Set once by whichever constructor runs. Both constructors give it the same model, sorter and
	 * column setup.
	 */
	private final JTable table;

	/**
	 * Lists the departures at a single stop. A row is added only when a route stop's facility is
	 * the same instance as the stop's facility.
	 */
	public DepartureTable(TransitStopObject stop) {
		// The anonymous model blocks all cell editing and supplies the three column titles. The
		// title array is indexed directly by column number.
		DefaultTableModel model = new DefaultTableModel(0, 3) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			private final String[] colNames = new String[] { "Time", "Line", "Destination" };

			@Override
			public String getColumnName(int column) {
				return colNames[column];
			}
		};
		table = new JTable(model);
		// The call enables copying cells out of the table; its other two flags are passed as
		// given.
		CopyPasteEnabler.enable(table, true, false);
		// The sorter must be attached before the sort keys are set, so that the initial ordering
		// by time is applied to the rows added below.
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
		table.setRowSorter(sorter);
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(300);

		// Only the time column can be sorted by the user. The line and destination columns keep
		// the order set by the time sort.
		sorter.setSortable(1, false);
		sorter.setSortable(2, false);

		List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		// The time cells hold formatted text and the model reports no specific column class, so
		// rows are ordered by that text rather than by a numeric time.
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		sorter.setSortKeys(sortKeys);

		// A route that passes the stop more than once matches on each pass and adds its departures
		// again for each one.
		for (TransitLine line : stop.getTransitSchedule().getTransitLines()) {
			String lineName = line.getId().toString();
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop s : route.getStops()) {
					// Stop offsets that are undefined are skipped, because no time can be formed
					// from them.
					if (s.getStopFacility() == stop.getStopFacility()
							&& !Time.isUndefinedtime(s.getDepartureOffset())) {

						// The destination is the route's final stop. The stop list cannot be empty
						// here, because s was taken from it.
						TransitRouteStop lastStop = route.getStops().get(route.getStops().size() - 1);
						// Falls back to the facility id when the stop has no name.
						String destination = lastStop.getStopFacility().getName() == null
								? lastStop.getStopFacility().getId().toString()
								: lastStop.getStopFacility().getName();

						// Each row's time is the route departure time plus this stop's offset. For
						// example, a departure at 28800 with an offset of 300 gives 29100 before
						// formatting.
						double offset = s.getDepartureOffset();
						for (Departure d : route.getDepartures()) {
							model.addRow(new Object[] {
									Time.writeTime(d.getDepartureTime() + offset, Time.TimeFormat.HH_MM_SS), lineName,
									destination });
						}
					}

				}
			}
		}
	}

	/**
	 * Does the same as the single-stop constructor, but a route stop matches when its facility is
	 * any member of the given set.
	 */
	public DepartureTable(TransitStopsObject stops) {
		DefaultTableModel model = new DefaultTableModel(0, 3) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			private final String[] colNames = new String[] { "Time", "Line", "Destination" };

			@Override
			public String getColumnName(int column) {
				return colNames[column];
			}
		};
		table = new JTable(model);
		CopyPasteEnabler.enable(table, true, false);
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
		table.setRowSorter(sorter);
		table.getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(300);

		sorter.setSortable(1, false);
		sorter.setSortable(2, false);

		List<RowSorter.SortKey> sortKeys = new ArrayList<>();
		sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
		sorter.setSortKeys(sortKeys);

		for (TransitLine line : stops.getTransitSchedule().getTransitLines()) {
			String lineName = line.getId().toString();
			for (TransitRoute route : line.getRoutes()) {
				for (TransitRouteStop s : route.getStops()) {
					// Membership is decided by the collection's own contains rule, not by identity
					// as in the single-stop constructor.
					if (stops.getStopFacilities().contains(s.getStopFacility())
							&& !Time.isUndefinedtime(s.getDepartureOffset())) {

						TransitRouteStop lastStop = route.getStops().get(route.getStops().size() - 1);
						String destination = lastStop.getStopFacility().getName() == null
								? lastStop.getStopFacility().getId().toString()
								: lastStop.getStopFacility().getName();

						double offset = s.getDepartureOffset();
						for (Departure d : route.getDepartures()) {
							model.addRow(new Object[] {
									Time.writeTime(d.getDepartureTime() + offset, Time.TimeFormat.HH_MM_SS), lineName,
									destination });
						}
					}

				}
			}
		}
	}

	/**
	 * Returns the one table built in the constructor; callers share this instance.
	 */
	@Override
	public JTable getDataTable() {
		return this.table;
	}

	@Override
	public JPanel getSettingsPanel() {
		// Returns null, because this provider has no settings.
		return null;
	}

	@Override
	public JFreeChart getChart() {
		// Returns null, because no chart is produced for departures.
		return null;
	}

}

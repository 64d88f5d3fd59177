/*
 * Builds a stacked-area chart and a two-column table of vehicles en route over time, rebuilt from
 * the shared Data on each update for the given time window.
 */
package com.welrania.via.layers.vehicles.statistics;

import com.welrania.utils.data.Time;

public class VehiclesEnRouteChart extends AbstractVehicleStatisticAnalysis {
	private final Data data;

	public VehiclesEnRouteChart(Data data) {
		super(ChartType.StackedXYArea, "Vehicles En-Route", "Time", "# Vehicles");
		this.data = data;
	}

	@Override
	public String getName() {
		return "Vehicles En-Route";
	}

	@Override
	void internalUpdate(TimeWindow timeWindow) {
		// An invalid window leaves the chart and table as they were.
		if (!timeWindow.isValid) return;

		dateAxis.setRange(timeWindow.intStartTime * 1000, timeWindow.intEndTime * 1000);

		removeAllSeriesFromChart();
		Data.VehicleEnRouteData data = this.data.getVehicleEnRouteData();

		// Update the table data
		int numDataRows = timeWindow.intEndTime - timeWindow.intStartTime + 1;
		dataTableModel.resizeTable(numDataRows, 2);
		dataTable.getColumnModel().getColumn(0).setHeaderValue("Time");
		dataTable.getColumnModel().getColumn(1).setHeaderValue("En-Route");
		dataTable.getTableHeader().repaint();
		for (int i = 0; i < numDataRows; i++) {
			dataTableModel.setValueAt(Time.writeTime(timeWindow.intStartTime + i, Time.TimeFormat.HH_MM_SS), i, 0);
		}

		int[] parked = new int[data.counts.length];
		// Index 1 matches the En-Route column named above.
		addSeriesToChartAndTable("En-Route", 1, data.timestamps, data.counts);
	}
}

/*
 * Builds a step chart and a table from a Data built once from the scenario, and redraws the chart
 * each time the settings panel reports a change. The Settings object is shared: the panel writes
 * it and fillChart reads it. Construction order matters. Settings must exist before the panel is
 * created, and setup must fill shownModes before the first fillChart. The table is filled only
 * once, while the chart series are rebuilt on every redraw.
 */
package com.welrania.via.layers.vehicles.tripStats;

import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.ViaChartProvider;
import com.welrania.via.utils.JFreeChartUtils;

import java.awt.BasicStroke;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Provides chart and table showing time/numbers of legs separated by mode.
 * <p>
 * Keeps a separate array for each mode and each kind of chart (departures,
 * arrivals, en route, etc.)
 */
public class TripStatisticsChart implements ViaChartProvider {
	private final Scenario agents;
	private final JFreeChart chart;
	private final ChartPanel chartPanel;
	private final JTable table;
	final Settings settings;
	private final TripStatisticsSettingsPanel settingsPanel;
	private final Data data;

	public TripStatisticsChart(Scenario agents) {
		this.agents = agents;
		// Initialize the table:
		table = new JTable(new DefaultTableModel());

		// Initialize settings and related panel:
		settings = new Settings();
		// The panel constructor reads chart.settings, so settings must already be assigned here.
		settingsPanel = new TripStatisticsSettingsPanel(this);

		// Draw and setup the chart:
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		// The dataset starts empty; fillChart later fetches this same collection from the plot and
		// refills it.
		chart = ChartFactory.createXYLineChart(
				"Number of Departures", 
				"time", "", 
				dataset, PlotOrientation.VERTICAL, true, false, false);
		chartPanel = new ChartPanel(chart);
		XYPlot xyPlot = (XYPlot) chart.getPlot();
		XYStepRenderer xyStepRenderer = new XYStepRenderer();
		xyStepRenderer.setDefaultShapesVisible(true);
		// Only series 0 gets the thicker stroke; other series keep the renderer's default.
		xyStepRenderer.setSeriesStroke(0, new BasicStroke(2f));
		xyStepRenderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
		xyStepRenderer.setDefaultEntityRadius(6);
		xyPlot.setRenderer(xyStepRenderer);
		// A DateAxis formats the x values, which are built from bin start times, as clock times
		// instead of plain numbers.
		xyPlot.setDomainAxis(new DateAxis("Time"));

		// The bin width of 900 sets both the table's time column and the chart's x positions,
		// since both use row * binSize.
		data = new Data(agents, 900);
		// This must run before fillChart, because shownModes is empty until setup adds every mode,
		// and an empty set would draw no series.
		settingsPanel.setup(data);
		fillTable();
		fillChart();
	}

	/** 
	 * Method called by the settings panel when a setting changes.
	 * (Fill) Draw the chart again according to the settings.
	 */
	void settingsChanged() {
		fillChart();
	}

	@Override
	public JTable getDataTable() {
		return table;
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	@Override
	public JFreeChart getChart() {
		return chart;
	}

	/** Fill table from data. */
	private void fillTable() {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		// One time column plus three per mode; for example, 2 modes give 1 + 2 * 3 = 7 columns.
		model.setColumnCount(1 + data.modes.size() * 3);
		model.setRowCount(data.nOfBins);
		// Sized from startValues, which holds the same keys as data.modes, so it matches the
		// column count set above.
		String[] colNames = new String[data.startValues.size() * 3 + 1];
		colNames[0] = "Time";
		int col = 0, row;
		for(row = 0; row < data.nOfBins; row++)
			model.setValueAt(Time.writeTime(row * data.binSize, Time.TimeFormat.HH_MM), row, col);
		// Columns are grouped as all departures, then all arrivals, then all en route. Within each
		// group, modes follow HashMap iteration order, not the sorted order of data.modes.
		for(Map.Entry<String,int[]> e:data.startValues.entrySet()) {
			col++;
			colNames[col] = e.getKey() + " departures";
			int[] values = e.getValue();
			for(row = 0; row < values.length; row++) model.setValueAt(values[row], row, col);
		}
		for(Map.Entry<String,int[]> e:data.endValues.entrySet()) {
			col++;
			colNames[col] = e.getKey() + " arrivals";
			int[] values = e.getValue();
			for(row = 0; row < values.length; row++) model.setValueAt(values[row], row, col);
		}
		for(Map.Entry<String,int[]> e:data.enrouteValues.entrySet()) {
			col++;
			colNames[col] = e.getKey() + " en routes";
			int[] values = e.getValue();
			for(row = 0; row < values.length; row++) model.setValueAt(values[row], row, col);
		}
		// Names are applied last, once colNames is complete, and their count matches the column
		// count set earlier.
		model.setColumnIdentifiers(colNames);
	}
	
	/** 
	 * Draw the chart again according to the settings. If there is a single
	 * type of data (e.g. only "departures" is to be shown) show only the
	 * mode names in the chart; otherwise show the mode name, followed by
	 * the type (dep, arr, en r.).
	 */
	private void fillChart() {
		TimeSeriesCollection dataset = (TimeSeriesCollection) ((XYPlot) chart.getPlot()).getDataset();
		// Clearing first stops series from piling up across redraws, since the same collection is
		// reused.
		dataset.removeAllSeries();
		TimeSeries modeValues;
		// The number of selected types picks the title and decides whether series names get a type
		// suffix. For example, with departures and arrivals selected, the title is "Number of
		// Departures and Arrivals" and a mode "car" gives series "car dep" and "car arr".
		int row, typesCount = 0;
		if(settings.showDepartures) typesCount++;
		if(settings.showArrivals) typesCount++;
		if(settings.showEnRoute) typesCount++;
		if(typesCount == 1) {
			if(settings.showDepartures) chart.setTitle("Number of Departures");
			if(settings.showArrivals) chart.setTitle("Number of Arrivals");
			if(settings.showEnRoute) chart.setTitle("Number of Agents en route");
		} else if(typesCount == 2) {
			if(!settings.showDepartures) chart.setTitle("Number of Arrivals and Agents en route");
			if(!settings.showArrivals) chart.setTitle("Number of Departures and Agents en route");
			if(!settings.showEnRoute) chart.setTitle("Number of Departures and Arrivals");
		} else chart.setTitle("Number of Departures, Arrivals, Agents en route");
		if(settings.showDepartures) {
			// Modes come from the sorted data.modes, filtered by the panel's checkboxes, so series
			// appear in alphabetical order within each type.
			for(String mode:data.modes) if(settings.shownModes.contains(mode)) {
				modeValues = new TimeSeries((mode==null?"null":mode) + (typesCount > 1 ? " dep" : ""));
				int[] values = data.startValues.get(mode);
				// Each bin becomes one point at time binSize * row; the step renderer holds that
				// value until the next bin.
				for(row = 0; row < values.length; row++) modeValues.add(JFreeChartUtils.timeToSecond(data.binSize * row), values[row]);
				dataset.addSeries(modeValues);
			}
		}
		if(settings.showArrivals) {
			for(String mode:data.modes) if(settings.shownModes.contains(mode)) {
				modeValues = new TimeSeries((mode==null?"null":mode) + (typesCount > 1 ? " arr" : ""));
				int[] values = data.endValues.get(mode);
				for(row = 0; row < values.length; row++) modeValues.add(JFreeChartUtils.timeToSecond(data.binSize * row), values[row]);
				dataset.addSeries(modeValues);
			}
		}
		if(settings.showEnRoute) {
			for(String mode:data.modes) if(settings.shownModes.contains(mode)) {
				modeValues = new TimeSeries((mode==null?"null":mode) + (typesCount > 1 ? " en r." : ""));
				int[] values = data.enrouteValues.get(mode);
				for(row = 0; row < values.length; row++) modeValues.add(JFreeChartUtils.timeToSecond(data.binSize * row), values[row]);
				dataset.addSeries(modeValues);
			}
		}
	}
}

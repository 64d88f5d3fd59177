/*
 * Shows activity counts per activity type, split into 15-minute bins, as a table and as a step
 * chart. Data computes the start, end and performing counts once, and the table is filled from
 * them a single time. The chart is rebuilt from the same counts each time settingsChanged runs.
 * Settings is shared with the settings panel and the types popup: they change it and then call
 * settingsChanged. The constructor must build Data and run settingsPanel.setup before the first
 * fillChart, because setup is what fills shownTypes.
 */
package com.welrania.via.layers.activities.actions.actstats;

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
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class ActStatisticsChart implements ViaChartProvider {
	
	private final JFreeChart chart;
	private final JTable table = new JTable(new DefaultTableModel());
	
	/**
	 * This must stay declared above settingsPanel. The panel's constructor reads chart.settings
	 * while fields are still being initialized, in textual order.
	 */
	final Settings settings = new Settings();

	/**
	 * The panel receives this chart before the constructor body has run. It only stores the
	 * reference until setup is called.
	 */
	private final ActStatisticsSettingsPanel settingsPanel = new ActStatisticsSettingsPanel(this);
	
	private final Data data;
	
	ActStatisticsChart(Scenario scenario) {
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		// The dataset starts empty; fillChart later gets it back from the plot and refills it. The
		// flags turn on the legend and turn off the factory's tooltips and URLs.
		chart = ChartFactory.createXYLineChart("Number of Activities", "time", "", dataset,
				PlotOrientation.VERTICAL, true, false, false);
		
		XYPlot xyplot = (XYPlot) chart.getPlot();
		
		// The step renderer holds each bin's count flat until the next bin starts, which suits
		// binned counts. Only series 0 gets the thicker stroke.
		final XYStepRenderer xysteprenderer = new XYStepRenderer();
		xysteprenderer.setDefaultShapesVisible(true);
		xysteprenderer.setSeriesStroke(0, new BasicStroke(2.0F));
		xysteprenderer.setDefaultToolTipGenerator( new StandardXYToolTipGenerator() );
		xysteprenderer.setDefaultEntityRadius( 6 );
		
		xyplot.setRenderer(xysteprenderer);
		xyplot.setDomainAxis(new DateAxis("Time"));
		
		// Bins are 900 seconds wide, so one hour spans four rows.
		data = new Data(scenario, 15*60);
		settingsPanel.setup(data);
		fillTable();
		fillChart();
	}
	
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
	
	/**
	 * Lays out one time column and then three columns per type: first all Starts columns, then all
	 * Ends, then all Performing. Each group follows the iteration order of its HashMap. For
	 * example, with two types there are 1 + 2*3 = 7 columns.
	 */
	private void fillTable() {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		model.setColumnCount(1 + data.types.size()*3);
		model.setRowCount(data.nOfBins);
		String[] colNames = new String[data.startValues.size()*3 + 1];
		colNames[0] = "Time";
		int col = 0;
		for (int row = 0; row < data.nOfBins; row++) {
			// Column 0 holds each bin's start time. For example, row 4 gives 4*900 = 3600 s,
			// written as 01:00.
			model.setValueAt(Time.writeTime(row * data.binSize, Time.TimeFormat.HH_MM), row, col);
		}
		for (Map.Entry<String,int[]> e : data.startValues.entrySet()) {
			col++;
			colNames[col] = e.getKey() + " Starts";
			int[] values = e.getValue();
			for (int row = 0; row < values.length; row++) {
				model.setValueAt(values[row], row, col);
			}
		}
		for (Map.Entry<String,int[]> e : data.endValues.entrySet()) {
			col++;
			colNames[col] = e.getKey() + " Ends";
			int[] values = e.getValue();
			for (int row = 0; row < values.length; row++) {
				model.setValueAt(values[row], row, col);
			}
		}
		for (Map.Entry<String,int[]> e : data.performingValues.entrySet()) {
			col++;
			colNames[col] = e.getKey() + " Performing";
			int[] values = e.getValue();
			for (int row = 0; row < values.length; row++) {
				model.setValueAt(values[row], row, col);
			}
		}
		// Headers are set last, once every name in colNames has been assigned.
		model.setColumnIdentifiers(colNames);
	}
	
	/**
	 * Removes every series and adds them again from the current Settings, so each call fully
	 * reflects the checkboxes and the set of shown types.
	 */
	private void fillChart() {
		TimeSeriesCollection dataset = (TimeSeriesCollection) ((XYPlot) chart.getPlot()).getDataset();
		dataset.removeAllSeries();
		
		// The title is chosen by how many kinds are switched on. For example, with starts and
		// performing on, typesCount is 2 and the !showEnds branch names both.
		int typesCount = 0;
		if (settings.showStarts) {
			typesCount++;
		}
		if (settings.showEnds) {
			typesCount++;
		}
		if (settings.showPerforming) {
			typesCount++;
		}
		if (typesCount == 1) {
			if (settings.showStarts) {
				chart.setTitle("Number of Activity Starts");
			}
			if (settings.showEnds) {
				chart.setTitle("Number of Activity Ends");
			}
			if (settings.showPerforming) {
				chart.setTitle("Number of Activities");
			}
		} else if (typesCount == 2) {
			if (!settings.showStarts) {
				chart.setTitle("Number of Activity Ends and Performed Activities");
			}
			if (!settings.showEnds) {
				chart.setTitle("Number of Activity Starts and Performed Activities");
			}
			if (!settings.showPerforming) {
				chart.setTitle("Number of Activity Starts and Ends");
			}
		} else {
			chart.setTitle("Number of Activity Starts, Activity Ends, Performed Activities");
		}
		
		if (settings.showStarts) {
			for (String type : data.types) {
				if (!settings.shownTypes.contains(type)) {
					continue;
				}
				// The " start" suffix is added only when more than one kind is shown, so series of
				// the same type keep distinct names. A null type is labelled "null".
				TimeSeries modeValues = new TimeSeries((type==null ? "null" : type) + (typesCount > 1 ? " start" : ""));
				int[] values = data.startValues.get(type);
				for (int row = 0; row < values.length; row++) {
					// The x value is the start of the bin: row times binSize seconds, passed
					// through timeToSecond.
					modeValues.add(JFreeChartUtils.timeToSecond(data.binSize*row), values[row]);
				}
				dataset.addSeries(modeValues);
			}
		}
		if (settings.showEnds) {
			for (String mode : data.types) {
				if (!settings.shownTypes.contains(mode)) {
					continue;
				}
				TimeSeries modeValues = new TimeSeries((mode==null ? "null" : mode) + (typesCount > 1 ? " end" : ""));
				int[] values = data.endValues.get(mode);
				for (int row = 0; row < values.length; row++) {
					modeValues.add(JFreeChartUtils.timeToSecond(data.binSize*row), values[row]);
				}
				dataset.addSeries(modeValues);
			}
		}
		if (settings.showPerforming) {
			for (String mode : data.types) {
				if (!settings.shownTypes.contains(mode)) {
					continue;
				}
				// Performing series never get a suffix, so when several kinds are shown they carry
				// just the type name.
				TimeSeries modeValues = new TimeSeries(mode==null ? "null" : mode);
				int[] values = data.performingValues.get(mode);
				for (int row = 0; row < values.length; row++) {
					modeValues.add(JFreeChartUtils.timeToSecond(data.binSize*row), values[row]);
				}
				dataset.addSeries(modeValues);
			}
		}
	}
}

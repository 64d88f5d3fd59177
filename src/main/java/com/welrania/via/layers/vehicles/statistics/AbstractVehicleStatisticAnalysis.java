/*
 * Shared base for vehicle statistic analyses that show time series both as a JFreeChart chart and
 * as a read-only table. The constructor picks a dataset and renderer pair from the chart type and
 * puts a UTC date axis on the plot. update stores a new TimeWindow and asks the
 * SingleThreadUpdater to run internalUpdate, which subclasses implement. The helpers for clearing
 * and adding series read that same stored window. Times are whole seconds, and they are turned
 * into milliseconds for the chart.
 */
package com.welrania.via.layers.vehicles.statistics;

import com.welrania.scharts.api.SChart;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.utils.JFreeChartUtils;
import com.welrania.via.utils.SingleThreadUpdater;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

abstract class AbstractVehicleStatisticAnalysis<T extends ChartCategory> implements VehicleStatisticAnalysis<T> {

	enum ChartType { XYStep, XYStepArea, StackedXYArea }

	/**
	 * Either an XYSeriesCollection or a DefaultTableXYDataset, depending on the chart type. The
	 * helper methods branch on its runtime class.
	 */
	final XYDataset chartData;
	private final XYItemRenderer renderer;
	final DateAxis dateAxis;
	
	final DataTableModel dataTableModel;
	/**
	 * The runnable reads timeWindow when it runs instead of capturing it, so each run uses the
	 * window stored by the most recent update call.
	 */
	private final SingleThreadUpdater updater = new SingleThreadUpdater(() -> internalUpdate(this.timeWindow));
    private TimeWindow timeWindow = new TimeWindow(0,0);
	
	JTable dataTable;
	JFreeChart chart;
	
	/**
	 * Returned as the live list, not a copy, so callers and subclasses share it.
	 */
	private final List<T> chartCategories = new ArrayList<>();
	
	/** time bins used for aggregating values: 300 seconds or 5 minutes */
	private int timeBinSize = 300;
	
	AbstractVehicleStatisticAnalysis(ChartType chartType, String title, String xAxis, String yAxis) {
		this.dataTableModel = new DataTableModel(1, 1);
		this.dataTable = new JTable(this.dataTableModel);
		CopyPasteEnabler.enable(dataTable, true, false);
		this.dataTable.getTableHeader().setReorderingAllowed(false);

		// Choose combination of dataset and renderer based on the chart type
		switch (chartType) {
		case XYStep:
			this.chartData = new XYSeriesCollection();
			this.renderer = initXYStepChart(title, xAxis, yAxis);
			break;
		case XYStepArea:
			this.chartData = new XYSeriesCollection();
			this.renderer = initXYStepAreaChart(title, xAxis, yAxis);
			break;
		case StackedXYArea:
			this.chartData = new DefaultTableXYDataset();
			this.renderer = initStackedXYAreaChart(title, xAxis, yAxis);
			break;
		default:
			this.chartData = null;
			this.renderer = null;
			break;
		}

		// chart is assigned inside the init method chosen above, so the plot can only be fetched
		// after the switch. The renderer built there replaces the one ChartFactory created.
		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setRenderer(renderer);
		// Series x values are milliseconds. This UTC axis replaces the factory's domain axis, so
		// the values display as times with no local zone offset.
		this.dateAxis = new DateAxis("Time", JFreeChartUtils.UTC, Locale.getDefault());
		xyplot.setDomainAxis(dateAxis);
	}

	@Override
	public JFreeChart getChart() {
		return this.chart;
	}

	@Override
	public List<T> getChartCategories() {
		return this.chartCategories;
	}

	
	/**
	 * Clears whichever of the two dataset types the constructor chose. If there is no dataset,
	 * nothing happens.
	 */
	void removeAllSeriesFromChart() {
		if (this.chartData instanceof XYSeriesCollection) {
			((XYSeriesCollection)this.chartData).removeAllSeries();
		} else if (this.chartData instanceof DefaultTableXYDataset) {
			((DefaultTableXYDataset)this.chartData).removeAllSeries();
		}
	}
	
	/**
	 * Adds series data to chart and values to table.
	 * 
	 * @param name name of the series
	 * @param column column number of the table
	 * @param x x values
	 * @param y y values
	 */
	void addSeriesToChartAndTable(String name, int column, int[] x, int[] y) {
		final boolean autoSort = true;
		final boolean allowDuplicateXValues = false;
	    
		// Sorting is on and duplicate x values are not allowed. In JFreeChart, adding an x that
		// already exists then throws, so every point added below needs a distinct x.
		XYSeries series = new XYSeries(name, autoSort, allowDuplicateXValues);
		
		// The range is inclusive: a window from 10 to 12 gives 3 rows, one per second.
		int numDataRows = timeWindow.intEndTime - timeWindow.intStartTime + 1;

		if (this.chartData instanceof XYSeriesCollection) {
			// Add data that we have
			for (int i = 0; i < x.length; i++) {
				// Seconds become milliseconds for the date axis. Each x is the time of a change,
				// and y is the value from that time on.
				series.add(x[i]*1000, y[i]);
			}
			// Make it appear as if last value is valid till end of the current time window
			if (x.length>0 && this.timeWindow.intEndTime > x[x.length-1]) {
				series.add(this.timeWindow.intEndTime*1000, y[y.length-1]);
			}
			((XYSeriesCollection)this.chartData).addSeries(series);
		} else if (this.chartData instanceof DefaultTableXYDataset) {
			// Bin indices count from zero at time 0. With 300-second bins, a window from 600 to
			// 1199 covers bins 2 and 3, and aggregated is indexed by those absolute bin numbers.
			int firstBin = this.timeWindow.intStartTime / this.timeBinSize;
			int lastBin = this.timeWindow.intEndTime / this.timeBinSize;
			double[] aggregated = aggregateDataToTimeBins(x, y);
			if (aggregated.length>0) {
				for (int bin = firstBin; bin <= lastBin; bin++) {
					// Each bin gets two points, at its first and last millisecond, so it draws a
					// flat segment; bin 2 spans 600000 to 899999. Every series gets the same x
					// values for the same window, which the stacked table dataset relies on.
					series.add((bin*timeBinSize)*1000, aggregated[bin]);
					series.add(((bin + 1)*timeBinSize)*1000 - 1, aggregated[bin]);
				}
			}
			((DefaultTableXYDataset)this.chartData).addSeries(series);
		}

		// Add values to table
		int index = 0;
		// count carries the last value seen forward. With start 10, x = [11] and y = [5], the rows
		// get 0, 5, 5.
		int count = 0;
		for (int j = 0; j < numDataRows; j++) {
			int timestamp = this.timeWindow.intStartTime + j;
			while (index < x.length && x[index] <= timestamp) {
				count = y[index];
				index++;
			}
			// The table must already have at least numDataRows rows and more than column columns.
			this.dataTableModel.setValueAt(count, j, column);
		}
	}
	
	
	@Override
	public JPanel getChartSettings() {
		return null;
	}

	@Override
	public JTable getDataTable() {
		return this.dataTable;
	}
	
	@Override
	public JPanel getTableSettings() {
		return null;
	}

	@Override
	public SChart getSChart() {
		return null;
	}
	
	@Override
	public void update(double startTime, double endTime) {
		// An invalid window (NaN, infinite or reversed) is stored with both integer bounds set to
		// 0.
		this.timeWindow = new TimeWindow(startTime, endTime);
		this.updater.callRunnable();
	}

	abstract void internalUpdate(TimeWindow timeWindow);
	
	/**
	 * Returns one mean per absolute bin, from bin 0 up to the bin that holds maxTime. Each y is
	 * treated as constant from its x until the next sample.
	 */
	private double[] aggregateDataToTimeBins(int[] x, int[] y) {
		if (x.length > 0) {
			int minTime = Math.min(x[0], this.timeWindow.intStartTime);
			int maxTime = Math.max(x[x.length-1], this.timeWindow.intEndTime);
			// simplified using integer division - last bin will contain less than timeBinSize values
			int numBins = (maxTime / timeBinSize) + 1;
			double[] bins = new double[numBins];

			int i = 0;
			int currentValue = 0;
			// Walks second by second and moves through x only on an exact match, so x must be
			// ascending with no repeated times for every sample to be picked up. Example with
			// 300-second bins, x = [0, 150], y = [2, 4] and a window from 0 to 300: seconds 0 to
			// 149 add 2 each (300), and seconds 150 to 299 add 4 each (600). Bin 0 holds 900,
			// which becomes 3 after division.
			for (int time = minTime; time < maxTime; time++) {
				if (i < x.length && x[i] == time) {
					currentValue = y[i];
					i++;
				}
				int bin = time/this.timeBinSize;
				bins[bin] += currentValue;
			}

			// Divide values with this.timeBinSize => now we have "mean value" for each bin
			for (int j = 0; j < bins.length; j++) {
				bins[j] = bins[j] / this.timeBinSize; 
			}

			return bins;
		} else {
			// With no samples the array is empty, and the caller then adds no points for that
			// series.
			return new double[0];
		}
	}
	
	
	private XYItemRenderer initXYStepChart(String title, String xAxis, String yAxis) {
		chart = ChartFactory.createXYStepChart(title, xAxis, yAxis, chartData, PlotOrientation.VERTICAL, true, true, false);

		// The anonymous subclass ignores per-series stroke settings and draws every series with a
		// 2-pixel line.
		org.jfree.chart.renderer.xy.XYStepRenderer renderer = new XYStepRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Stroke getSeriesStroke(int series) {
				return new BasicStroke(2.0F);
			}
		};
		// With shapes off the step lines stay plain. The entity radius of 6 sets the hit area used
		// for tooltips.
		renderer.setDefaultShapesVisible(false);
		renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
		renderer.setDefaultEntityRadius(6);
		return renderer;
	}

	private XYItemRenderer initXYStepAreaChart(String title, String xAxis, String yAxis) {
		chart = ChartFactory.createXYStepAreaChart(title, xAxis, yAxis, chartData, PlotOrientation.VERTICAL, true, true, false);

		XYStepAreaRenderer renderer = new XYStepAreaRenderer();
		renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
		renderer.setDefaultEntityRadius(6);
		return renderer;

	}

	/**
	 * createStackedXYAreaChart needs a TableXYDataset. The constructor pairs this chart type with
	 * a DefaultTableXYDataset, which is one.
	 */
	private XYItemRenderer initStackedXYAreaChart(String title, String xAxis, String yAxis) {
		chart = ChartFactory.createStackedXYAreaChart(title, xAxis, yAxis, 
				(TableXYDataset)chartData, PlotOrientation.VERTICAL, true, true, false);

		StackedXYAreaRenderer2 renderer = new StackedXYAreaRenderer2();
		renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
		renderer.setDefaultEntityRadius(6);
		return renderer;
	}

	
	/**
	 * Read-only table model: isCellEditable refuses every edit, and resizeTable reshapes the table
	 * before values are written by row and column.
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
	 * Immutable time span in seconds. It keeps the raw doubles alongside the rounded integer
	 * bounds that the chart and table code index by.
	 */
	static class TimeWindow {
		final double startTime;
		final double endTime;
		final int intStartTime;
		final int intEndTime;
		final boolean isValid;

		public TimeWindow(double startTime, double endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
			if (Double.isInfinite(startTime) || Double.isNaN(startTime) || Double.isInfinite(endTime) || Double.isNaN(endTime) ||
					endTime < startTime)
			{
				this.intStartTime = 0;
				this.intEndTime = 0;
				this.isValid = false;
			} else {
				// Rounded to the nearest second, so 10.4 becomes 10.
				this.intStartTime = (int)Math.round(startTime);
				// One week already means 604800 values per series;
				// finer detail isn't needed, so the timespan is capped to 7*24*3600 seconds
				if (endTime - startTime <= 7 * 24 * 3600) {
					this.intEndTime = (int)Math.round(endTime);
				} else {
					// Example: a start of 0 and an end of 1,000,000 span more than 604800 seconds,
					// so intEndTime becomes 604800 while endTime keeps 1,000,000.
					this.intEndTime = this.intStartTime + 7 * 24 * 3600;
				}
				this.isValid = true;
			}
		}
	}

}

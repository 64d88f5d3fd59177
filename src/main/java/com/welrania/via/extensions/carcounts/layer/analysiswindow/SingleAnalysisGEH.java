/*
 * Shows, for the station row selected in a stations table, a bar chart of 24 hourly GEH values and
 * a read-only table of the same numbers. Each GEH value compares the real count with the simulated
 * volume times a scale factor. The chart and its dataset are created lazily on the first getChart
 * call; until then populateDataset returns at once, so earlier selection or scale-factor changes
 * have no effect. After that, each selection change, scale-factor change or later getChart call
 * clears and refills both the dataset and the table from the selected row's CountStationData. A
 * nested renderer reads the same dataset to colour each bar by its value.
 */
package com.welrania.via.extensions.carcounts.layer.analysiswindow;

import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class SingleAnalysisGEH implements CountsAnalysis {
	private final JTable table;
	private double scaleFactor = 1.0;
	/**
	 * Stays null until buildChart runs; populateDataset treats null as "no chart yet" and does
	 * nothing.
	 */
	private DefaultCategoryDataset dataset = null;
	private JFreeChart chart = null;
	private final JTable dataTable = new JTable();


	public SingleAnalysisGEH(final JTable stationsTable) {
		table = stationsTable;
		// Fires on every selection change, including deselection, which clears the chart but
		// leaves the table rows as they were.
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(final ListSelectionEvent event) {
						populateDataset();
					}
				});

		// init data table
		this.dataTable.setModel(new DefaultTableModel(new Object[][] {
		}, new String[] {
				"Hour", "Real", "Simulation", "GEH"
		}) {
			// Integer for the hour and Double for the three volume/GEH columns let the JTable
			// choose matching renderers; isCellEditable returning false keeps the table read-only.
			Class<?>[] columnTypes = new Class[] {
					Integer.class, Double.class, Double.class, Double.class
			};

			@Override
			public Class<?> getColumnClass(final int columnIndex) {
				return this.columnTypes[columnIndex];
			}

			@Override
			public boolean isCellEditable(final int row, final int column) {
				return false;
			}
		});
		this.dataTable.getTableHeader().setReorderingAllowed(false);
		this.dataTable.getColumnModel().getColumn(0).setPreferredWidth(75);
		this.dataTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		this.dataTable.getColumnModel().getColumn(2).setPreferredWidth(100);
		this.dataTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		// Only the three numeric columns get the decimal renderer; the hour column keeps the
		// default one.
		this.dataTable.getColumnModel().getColumn(1).setCellRenderer(new DecimalFormatRenderer());
		this.dataTable.getColumnModel().getColumn(2).setCellRenderer(new DecimalFormatRenderer());
		this.dataTable.getColumnModel().getColumn(3).setCellRenderer(new DecimalFormatRenderer());
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return "Single Counting Station GEH";
	}

	@Override
	public JFreeChart getChart() {
		// The first call builds the chart, and buildChart fills it; later calls refill from the
		// current selection so the returned chart is up to date.
		if (this.chart == null) {
			buildChart();
		} else {
			populateDataset();
		}
		return this.chart;
	}

	@Override
	public JTable getDataTable() {
		return this.dataTable;
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	/**
	 * Only simulated volumes are multiplied, so 2.0 doubles the Simulation column and changes GEH,
	 * while the Real column stays as it is.
	 */
	@Override
	public void setScaleFactor(final double scaleFactor) {
		this.scaleFactor = scaleFactor;
		populateDataset();
	}

	@Override
	public ChartMouseListener getChartMouseListener() {
		return null;
	}


	/**
	 * Count data changes only show up on the next selection change, scale-factor change or
	 * getChart call.
	 */
	@Override
	public void dataChanged() {
		// nothing to do
	}

	/**
	 * The dataset is created first because the chart binds to it. The default axes are replaced by
	 * a small-font hour axis and a GEH axis fixed to 0..20, so bars above 20 are cut off at the
	 * top. The custom renderer is installed before the cast to BarRenderer, so the margin, shadow
	 * and painter settings apply to it.
	 */
	private void buildChart() {
		this.dataset = new DefaultCategoryDataset();
		this.chart =
		        ChartFactory.createBarChart("hourly GEH values", "Hour", "GEH",
				        this.dataset, PlotOrientation.VERTICAL, true, false, false);
		final CategoryPlot plot = this.chart.getCategoryPlot();
		final CategoryAxis catAxis = new CategoryAxis("Hour");
		catAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
		catAxis.setCategoryMargin(0.2);
		plot.setDomainAxis(catAxis);
		final ValueAxis errorAxis = new NumberAxis("GEH");
		errorAxis.setRange(0.0, 20.0);
		plot.setRangeAxis(0, errorAxis);
		this.chart.setBackgroundPaint(new Color(1.0f, 1.0f, 1.0f, 1.0f));
		plot.setRenderer(new CustomColorRenderer());

		this.chart.removeLegend();

		final BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setItemMargin(0.1);
		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardBarPainter());

		// Safe to fill here because the dataset is now non-null.
		populateDataset();
	}


	private void populateDataset() {
		if (this.dataset == null) {
			return;
		}
		this.dataset.clear();
		((DefaultTableModel) this.dataTable.getModel()).setRowCount(24);

		// getSelectedRow and getValueAt both use view indexes, so they stay consistent when the
		// table is sorted; column 1 must hold a CountStationWrapper or the cast fails.
		final int row = this.table.getSelectedRow();
		if (row < 0) {
			return;
		}

		final AnalysisWindow.CountStationWrapper wrapper =
		        (AnalysisWindow.CountStationWrapper) this.table.getValueAt(row, 1);
		final CarCountsLayer.CountStationData data = wrapper.data;
		this.chart.setTitle("hourly link GEH, link " + data.linkId);
		for (int hour = 0; hour < 24; hour++) {
			// Hours missing from either map come back as NaN and are then counted as 0.
			double real = data.realVolumes.getOrDefault(hour, Double.NaN);
			double sim = data.simVolumes.getOrDefault(hour, Double.NaN);

			// treat nan values as 0
			if (Double.isNaN(real)) {
				real = 0.0;
			}
			if (Double.isNaN(sim)) {
				sim = 0.0;
			}

			// Scaling comes after the NaN replacement, so a missing simulated hour stays 0.
			sim *= this.scaleFactor;

			// GEH=sqrt(2*(simulation-real)^2/(simulation+real))
			final double value = (sim + real) == 0.0 ? 0.0
			        : Math.sqrt(2.0 * (sim - real) * (sim - real) / (sim + real));
			this.dataset.addValue(value, "GEH", Integer.toString(hour));

			this.dataTable.setValueAt(hour, hour, 0);
			this.dataTable.setValueAt(real, hour, 1);
			this.dataTable.setValueAt(sim, hour, 2);
			this.dataTable.setValueAt(value, hour, 3);
		}

	}


	/**
	 * Bars at GEH 5 or below are green and bars at 10 or above are red. Between these, the weight
	 * passed to ColorUtils.mix is (10 - value) / 5, which falls from 1 at 5 to 0 at 10; for
	 * example 7.5 gives 0.5.
	 */
	private class CustomColorRenderer extends BarRenderer {

		@Override
		public Paint getItemPaint(final int row, final int column) {
			final double value = SingleAnalysisGEH.this.dataset.getValue(row, column).doubleValue();
			if (value <= 5.0) {
				return Color.green;
			}
			if (value >= 10.0) {
				return Color.red;
			}
			final int intValue = ColorUtils.mix(Color.red.getRGB(), Color.green.getRGB(),
			        (10.0 - value) / 5.0);
			return new Color(intValue);
		}
	}
}

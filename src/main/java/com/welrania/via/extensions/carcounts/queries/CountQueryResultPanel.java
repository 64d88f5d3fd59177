/*
 * Shows one count station's 24 hourly volumes as a bar chart, with real counts next to simulated
 * volumes multiplied by a scale factor, and opens the layer's analysis window for that station on
 * a mouse click. The constructor builds the chart first and then wraps it in a chart panel laid
 * out at a fixed height. buildChart creates the dataset and styles the chart, then fills it
 * through populateDataset, which setScaleFactor runs again whenever the factor changes.
 */
package com.welrania.via.extensions.carcounts.queries;

import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer.CountStationData;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

/** Internal panel for showing assignment count for one station */
class CountQueryResultPanel extends QueryResultSettingsPanel {
	private final CarCountsLayer layer;
	private final CountStationData station; 
	/**
	 * Applies only to simulated volumes; real counts are always shown as stored, and 1.0 leaves
	 * simulated values unchanged.
	 */
	private double scaleFactor = 1.0d;
	
	private DefaultCategoryDataset dataset = null;
	private final DefaultCategoryDataset datasetBias = null; 
		
	private JFreeChart chart = null;

	public CountQueryResultPanel(CarCountsLayer layer, CountStationData station) {
		this.layer = layer;
		this.station = station;
		
		// Must run before the ChartPanel is created, because it is what assigns the chart field.
		buildChart();
		ChartPanel panel = new ChartPanel(chart);
		
    	GroupLayout groupLayout = new GroupLayout(this);
    	groupLayout.setHorizontalGroup(
    		groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    			.addGroup(groupLayout.createSequentialGroup()
    				.addContainerGap()
                    .addComponent(panel, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
    				.addContainerGap())
    	);
    	groupLayout.setVerticalGroup(
    		groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(groupLayout.createSequentialGroup()
				.addContainerGap()
                .addComponent(panel, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
    	);
    	setLayout(groupLayout);
    	
    	// Zooming, the mouse wheel and the popup menu are turned off, so a click does nothing on
    	// the chart but open the analysis window.
    	panel.setMouseWheelEnabled(false);
    	panel.setMouseZoomable(false);
    	panel.setPopupMenu(null);
    	panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				layer.showAnalysisWindow(station);
			}
		});
	}

	private void buildChart() {
		dataset = new DefaultCategoryDataset();

		chart = ChartFactory.createBarChart(
				"hourly link volumes", 	/*title*/
				"Hour", 				/*x axis*/
				"# vehicles", 			/*y axis*/
				dataset, 				/*dataset*/
				PlotOrientation.VERTICAL,
				true, 					/*legend*/
				false, 					/*tooltips*/
				false 					/*urls*/
				);

		CategoryPlot plot = chart.getCategoryPlot();
		// Replaces the factory's domain axis so that smaller fonts can be set; a category margin
		// of 0.2 leaves that share of the axis as gaps between hour groups.
		CategoryAxis catAxis = new CategoryAxis("Hour");
		catAxis.setTickLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 7));
		catAxis.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		catAxis.setCategoryMargin(0.2);
		plot.setDomainAxis(catAxis);
		
		ValueAxis valueAxis = new NumberAxis("# vehicles");
		valueAxis.setTickLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		valueAxis.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		
		// A fixed range instead of auto-ranging gives every station's chart the same 0 to 7000
		// vehicle scale.
		valueAxis.setRange(0.0, 7000.0);
		
		plot.setRangeAxis(0, valueAxis);
		
		plot.setDataset(1, datasetBias);
		plot.mapDatasetToRangeAxis(1, 1);

		chart.getTitle().setFont(new Font(Font.SANS_SERIF, Font.BOLD, 9));
		chart.setBackgroundPaint(new Color(1f, 1f, 1f, 1f));
		chart.getLegend().setBorder(0,0,0,0);
		chart.getLegend().setItemFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		
		// The cast holds because createBarChart installs a BarRenderer; StandardBarPainter draws
		// flat bars instead of gradients.
		BarRenderer renderer = (BarRenderer)plot.getRenderer();
		renderer.setItemMargin(0.1d);
		renderer.setShadowVisible(false);
		renderer.setBarPainter(new StandardBarPainter());
		
		populateDataset();
	}
	
    private void populateDataset() {
    	// Returns early if it is called before buildChart has created the dataset.
    	if (dataset == null)
    		return;
    	
		dataset.clear();

		CountStationData data = station;
		
		chart.setTitle("hourly link volume, link " + data.linkId);
		
		// Example: with real 1200 and sim 950 for hour 7 and a scale factor of 1.25, category "7"
		// gets 1200 under "real" and 1187.5 under "sim". An hour missing from either map, or
		// stored as NaN, becomes a zero bar, and keys outside 0 to 23 are never read.
		for (int i = 0; i < 24; i++) {
			double real = data.realVolumes.getOrDefault(i, Double.NaN);
			double sim = data.simVolumes.getOrDefault(i, Double.NaN);
			double realV = Double.isNaN(real) ? 0d : real;
			double simV = Double.isNaN(sim) ? 0d : sim * scaleFactor;
			
			dataset.addValue(realV, "real", Integer.toString(i));
			dataset.addValue(simV, "sim", Integer.toString(i));
		}
	}
    
    /**
     * Refilling the dataset makes JFreeChart redraw the chart with the new factor.
     */
    void setScaleFactor(double scaleFactor) {
    	this.scaleFactor = scaleFactor;
    	populateDataset();
    }
}

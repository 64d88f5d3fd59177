/*
 * Queries the emissions layer for one link over the model's current time range, one value per time
 * bin and shown pollutant. update() fills both a table with one row per bin and a stacked bar
 * chart with one series per pollutant. LinkEmissionsSettingsPanel calls the package-private
 * setters, and each setter stores the new choice and re-runs update(). The Settings object holds
 * the pollutant selection and colors. Pollutant-selection code reaches it through getSettings()
 * and then calls settingsChanged() to refresh.
 */
package com.welrania.via.extensions.emissions.queries.linkemissions;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.emissions.layer.EmissionsLayer;
import com.welrania.via.extensions.emissions.layer.EmissionsLayer.EmissionType;
import com.welrania.via.extensions.emissions.layer.PollutantAttribute;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.utils.JFreeChartUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeTableXYDataset;

class LinkEmissionsAnalysis {

	/**
	 * Selects which layer map update() reads: emissions per link (total), per meter, or per
	 * vehicle-km.
	 */
	enum CalculationType {
		PER_LINK,		PER_METER, 		PER_VEHICLE_KM
	}

	/**
	 * Static, so every new analysis starts with the scale factor last set in any analysis.
	 */
	private static  double LAST_SCALE_FACTOR = 1;

	private final ViaModel model;
	private final NetworkLinkObject linkObject;

	private final EmissionsLayer layer;

	/**
	 * Multiplies raw layer values only as they are written to the table and chart; the queried
	 * values stay unscaled.
	 */
	private double scaleFactor = LAST_SCALE_FACTOR;

	private final CustomTableModel tableModel;
	private final JTable table;

	private final TimeTableXYDataset chartData;
	private final JFreeChart chart;
	private final StackedXYBarRenderer xysteprenderer;

	private final LinkEmissionsSettingsPanel settingsPanel;

	private EmissionType emissionType = EmissionType.COLD_AND_WARM;
	private CalculationType calculationType = CalculationType.PER_LINK;

	private final Settings settings = new Settings();


	/**
	 * Builds the table and chart, fills them once through update(), and only then creates the
	 * settings panel. That panel reads the scale factor and registers callbacks that call back
	 * into this analysis.
	 */
	public LinkEmissionsAnalysis(ViaModel model, NetworkLinkObject linkObject, EmissionsLayer layer) {
		this.model = model;
		this.linkObject = linkObject;
		this.layer = layer;

		// 1. initialize table
		tableModel = new CustomTableModel(0, 2).columnNames(new String[] { "Time", "Pollutant" });
		table = new JTable(tableModel);

		// 2.1. initalize chart settings
		chartData = new TimeTableXYDataset();

		DateAxis domainAxis = new DateAxis("Time", JFreeChartUtils.UTC, Locale.getDefault());
		domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
		domainAxis.setLowerMargin(0.01);
		domainAxis.setUpperMargin(0.01);

		NumberAxis rangeAxis = new NumberAxis("Emission");
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setUpperMargin(0.1);

		// A zero margin makes each bar span its full time bin; stacking makes one bar's height the
		// sum of all shown pollutants in that bin.
		xysteprenderer = new StackedXYBarRenderer(0.0);
		xysteprenderer.setDrawBarOutline(false);
		xysteprenderer.setShadowVisible(false);
		xysteprenderer.setBarPainter(new StandardXYBarPainter());
		// Tooltips show series name, time as HH:mm and value with three decimals.
		xysteprenderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator("{0} : {1} = {2}",
				new SimpleDateFormat("HH:mm"), new DecimalFormat("0.000")));

		XYPlot xyplot = new XYPlot(chartData, domainAxis, rangeAxis, xysteprenderer);

		chart = new JFreeChart("Link Emissions " + linkObject.getLink().getId(), xyplot);
		// The default legend is replaced by one at the bottom with a white background and a
		// border.
		chart.removeLegend();
		chart.setTextAntiAlias(RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);

		LegendTitle legend = new LegendTitle(xyplot);
		legend.setBackgroundPaint(Color.white);
		legend.setFrame(new BlockBorder());
		legend.setPosition(RectangleEdge.BOTTOM);
		chart.addSubtitle(legend);


		// 3. update
		update();

		// 4. settings
		settingsPanel = new LinkEmissionsSettingsPanel(this);

	}


    /**
     * Rebuilds table columns, rows and chart series from scratch on every call, so it can run
     * repeatedly after any setting changes.
     */
    private void update() {

        // Requested time range (minutes)
        int startMinute = (int) (model.timeModel().getCurrentMinTime() / 60f);
        // Model times are seconds; the division and cast truncate to whole minutes, e.g. 3659 s
        // becomes minute 60.
        int endMinute = (int) (model.timeModel().getCurrentMaxTime() / 60f);

        // Target link
        Link link = linkObject.getLink();

        // Find the measure type to query from the link
        Map<Pollutant, PollutantAttribute> pollutantProvider = null;
        // An unexpected value falls back to the per-link map.
        switch (calculationType) {
            case PER_METER:
                pollutantProvider = layer.getEmissionsPerMeter();
                break;
            case PER_VEHICLE_KM:
                pollutantProvider = layer.getEmissionsPerVehiclekm();
                break;
            case PER_LINK:
            default:
                pollutantProvider = layer.getEmissionsPerLink();
                break;
        }

        // Calculate time bin query settings, i.e. for which timebins to query (binned from seconds given by the range selector)
        int timebinSize = layer.getTimebinSize().binSize;

        // Example with 900 s bins, range 3600 s to 7200 s: minutes 60 and 120 give bins 4 and 8,
        // so timebinCount is 5 and both ends are included.
        int startTimeBin = startMinute * 60 / timebinSize;
        int endTimeBin = endMinute * 60 / timebinSize;
        int timebinCount = endTimeBin - startTimeBin + 1;

        // Column 0 holds the time, and each shown pollutant takes the next column in the set's
        // iteration order.
        String[] colHeader = new String[1 + settings.shownPollutants.size()];
        colHeader[0] = "Time";

        Map<Pollutant, double[]> aggregatedEmissions = new LinkedHashMap<Pollutant, double[]>();


        // Query data
        int col = 0;
        for (Pollutant p : settings.shownPollutants) {
            col++;
            colHeader[col] = p.getText();

            // Emission per time bin, (last-first)+1 elements
            double[] values = new double[endTimeBin - startTimeBin + 1];
            aggregatedEmissions.put(p, values);

            for (int timebin = 0; timebin < timebinCount; timebin++) {
                // Bin start in seconds; in the example, bin index 0 maps to 4*900 = 3600 s.
                double time = (timebin + startTimeBin) * timebinSize;
                double v = pollutantProvider.get(p).getValue(link, emissionType, time);
                values[timebin] = v;
            }
        }

        // Reset table data
        tableModel.columnNames(colHeader);
        // The column and row counts are reset so that a changed pollutant selection or time range
        // replaces the old table shape.
        tableModel.setColumnCount(1 + settings.shownPollutants.size());
        tableModel.setRowCount(endTimeBin - startTimeBin + 1);

        // Update row with time as string
        for (int timebin = 0; timebin < timebinCount; timebin++) {
            double time = (timebin + startTimeBin) * timebinSize;
            tableModel.setValueAt(Time.writeTime(time), timebin, 0);
        }

        // Update table data
        col = 0;
        String[] colNames = new String[1 + settings.shownPollutants.size()];
        colNames[0] = "Time";
        for (Pollutant p : settings.shownPollutants) {
            col++;
            double[] values = aggregatedEmissions.get(p);
            colNames[col] = p.getText();

            // Update table
            for (int timebin = 0; timebin < values.length; timebin++) {
                // Column index col matches the header position given to the same pollutant above.
                tableModel.setValueAt(values[timebin] * scaleFactor, timebin,col);
            }
        }

        tableModel.columnNames(colNames);

        // Update chart
        chartData.clear();
        // The dataset is cleared so that pollutants no longer shown lose their series.
        for (Pollutant p : settings.shownPollutants) {
            double[] values = aggregatedEmissions.get(p);

            for (int timebin = 0; timebin < timebinCount; timebin++) {
                // Change to JFreeChart time

                double time = (timebin + startTimeBin) * timebinSize;

                TimePeriod period = new SimpleTimePeriod(JFreeChartUtils.timeToDate(time), JFreeChartUtils.timeToDate(time
                        + timebinSize));

                double value = values[timebin] * scaleFactor;

                // Each point covers the interval from the bin start to the bin start plus
                // timebinSize, keyed by pollutant as the series.
                chartData.add(period, value, p);
            }

        }

        // Series indices follow the order in which pollutants were first added above, so this loop
        // must walk the same set in the same order for colors to match.
        int serie = 0;
        for (Pollutant p : settings.shownPollutants) {
        	Color color = settings.pollutantColor.get(p);
            xysteprenderer.setSeriesPaint(serie, color);
            serie++;
        }
    }

	public JTable getTable() {
		return table;
	}


	public JFreeChart getChart() {
		return chart;
	}

	public JPanel getSettingsPanel() {
		return settingsPanel;
	}

	Settings getSettings() {
		return this.settings;
	}

	/**
	 * Called after Settings is changed from outside, for example after the pollutant selection
	 * changes.
	 */
	void settingsChanged() {
		update();
	}


	void setEmissionType(EmissionType emissionType) {
		this.emissionType = emissionType;
		update();
	}

	void setCalculationType(CalculationType calculationType) {
		this.calculationType = calculationType;
		update();
	}

	/**
	 * Also stores the factor in the static field so the next analysis opens with it.
	 */
	void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor;
		LAST_SCALE_FACTOR = scaleFactor;
		update();
	}


	double getScaleFactor() {
		return scaleFactor;
	}


	/**
	 * Paints a vertical gradient from color1 at the top of the painted shape's bounds to color2 at
	 * its bottom.
	 */
	private static class CustomGradientPaint implements Paint {

	    private Color color1;
	    private Color color2;

	    public CustomGradientPaint(Color color1, Color color2) {
	      this.color1 = color1;
	      this.color2 = color2;
	    }

	    @Override
	    public PaintContext createContext(ColorModel cm,
	        Rectangle deviceBounds, Rectangle2D userBounds,
	        AffineTransform xform, RenderingHints hints) {
	      float x1 = (float) userBounds.getX();
	      float y1 = (float) userBounds.getY();
	      // Keeping x fixed makes the gradient run only top to bottom.
	      float x2 = x1;
	      float y2 = y1 + (float) userBounds.getHeight();

	      GradientPaint painter = new GradientPaint(x1, y1, color1, x2, y2,
	          color2);

	      return painter.createContext(cm, deviceBounds, userBounds, xform, hints);
	    }

	    @Override
	    public int getTransparency() {
	      return OPAQUE;
	    }
	  }




}

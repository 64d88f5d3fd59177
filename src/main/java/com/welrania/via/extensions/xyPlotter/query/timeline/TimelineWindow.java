package com.welrania.via.extensions.xyPlotter.query.timeline;

import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;

/**
 * This class creates and opens a {@link ChartInfoWindow} containing a timeline chart and its settings.
 * 
 */
public class TimelineWindow {
	private final XyLayer layer;

    /**
     * Creates the window based on a chart layer.
     * 
     * @param layer the layer to visualize
     */
    public TimelineWindow(XyLayer layer) {
        this.layer = layer;
    }

    /**
     * Shows the info window with the timeline chart
     */
    public void show() {
        // The string key identifies this kind of chart window to ChartInfoWindow.
        ChartInfoWindow ciw = new ChartInfoWindow(layer.getModel(), "xy:timelinewindow");
        ciw.setTitle("Timeline Analysis");
        
        // Settings, panel and chart get one shared settings object, so edits in the panel reach
        // the chart through it; the panel must be built from the same instance as the chart.
        TimelineSettings settings = new TimelineSettings(layer);
        TimelineSettingsPanel settingsPanel = new TimelineSettingsPanel(settings);
        TimelineSChart chart = new TimelineSChart(settings);
        
        ciw.setChart(chart, settingsPanel);
        ciw.setVisible(true);
    }
}

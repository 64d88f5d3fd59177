/*
 * Swing action that takes the scenario from the model's data manager, builds a trip-duration
 * histogram chart for it and shows the chart in a new chart window.
 */
package com.welrania.via.layers.vehicles.triphistogram;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Creates a (ChartInfoWindow with) histogram showing the vehicle travel time
 */
public class TripHistogramAction extends AbstractAction {
    private final ViaModel model;

    public TripHistogramAction(ViaModel model) {
        super("Vehicle Trip Histogram\u2026");
        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();

        // Each invocation creates its own chart, settings and window.
        TripHistogramChart chart = new TripHistogramChart(agents, model);
        ChartInfoWindow iw = new ChartInfoWindow(null,
                "Vehicle Trip Histogram", chart, model);
        iw.setVisible(true);

    }
}

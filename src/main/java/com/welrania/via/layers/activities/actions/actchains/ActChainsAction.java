/*
 * Swing action labelled "Activity Chains…". Each time it fires, it takes the current scenario from
 * the model's data manager, builds a new ActChainsChart for it and shows it in a new
 * ChartInfoWindow with no parent frame.
 */
package com.welrania.via.layers.activities.actions.actchains;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ActChainsAction extends AbstractAction
{
    private final ViaModel model;

    public ActChainsAction(ViaModel model) {
        super("Activity Chains\u2026");

        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
        ActChainsChart chart = new ActChainsChart(model, agents);
        ChartInfoWindow iw = new ChartInfoWindow(null, "Activity Chains", chart, model);

        iw.setVisible(true);
    }
}

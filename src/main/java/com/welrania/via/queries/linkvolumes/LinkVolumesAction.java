/*
 * Query action that, for a network link object, runs a link volume analysis on the scenario held
 * by the model's data manager. It then shows the analysis's settings, chart and table together in
 * a new window.
 */
package com.welrania.via.queries.linkvolumes;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class LinkVolumesAction implements QueryObjectAction {
    private final ViaModel model;

    
    public LinkVolumesAction(ViaModel model) {
        this.model = model;
    }

    
    @Override
    public String getActionName() {
        return "Link Volumes";
    }
    
    
    @Override
    public QueryResult doAction(QueryObject object) {
        // Any other object is ignored, and the method returns null in both cases, so the window is
        // the only result.
        if (object instanceof NetworkLinkObject) {
            NetworkLinkObject lo = (NetworkLinkObject) object;
            Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
            
            LinkVolumesAnalysis analysis = new LinkVolumesAnalysis(model, lo, scenario);

            ChartInfoWindow window = new ChartInfoWindow(model);
            window.setTitle("Link Volumes " + lo.getLink().getId());
            window.setGlobalSettings(analysis.getSettingsPanel());
            window.setChart(analysis.getChart(), null);
            window.setTable(analysis.getTable(), null);
            window.setSize(750, 600);
            window.setVisible(true);
        }
        return null;
    }


    /**
     * Reports every query object as supported, although doAction itself does nothing for objects
     * that are not network link objects.
     */
    public boolean isSupported(QueryObject object) {
        return true;
    }

    
}

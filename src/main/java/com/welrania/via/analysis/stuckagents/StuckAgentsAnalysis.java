/*
 * Creates one analysis window for the model up front, so every showWindow call reuses that window
 * and brings it to the front.
 */
package com.welrania.via.analysis.stuckagents;

import com.welrania.via.ViaModel;

public class StuckAgentsAnalysis {
    private final ViaModel model;
    private final StuckAgentsAnalysisWindow window;


    public StuckAgentsAnalysis(ViaModel model) {
        this.model = model;
        this.window = new StuckAgentsAnalysisWindow(this.model);
    }


    public void showWindow() {
        window.setVisible(true);
        window.toFront();
    }
}

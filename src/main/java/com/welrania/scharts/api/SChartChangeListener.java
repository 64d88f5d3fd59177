package com.welrania.scharts.api;

/**
 * Listen for chart change events
 * 
 */
public interface SChartChangeListener {
    /**
     * Called whenever a chart changes; SChartPanel responds by scheduling a repaint.
     */
    void schartChanged(SChartChangeEvent event); 

}

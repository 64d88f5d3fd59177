/*
 * Exposes the link volume analysis to scripts. The constructor wraps the given link in a link
 * object and builds the analysis, and each setter forwards to it, which recomputes the table and
 * chart at once. The export methods write the current chart or table through the shared script
 * utilities, so settings take effect in an export only if they are applied first.
 */
package com.welrania.via.queries.linkvolumes;

import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;

public class LinkVolumesScriptAnalysis extends ScriptAnalysis {

    private final LinkVolumesAnalysis chart;

    
    public LinkVolumesScriptAnalysis(ScriptContext context, Link link, Scenario scenario) {
        super(context);
        
        NetworkLinkObject linkObject = new NetworkLinkObject("Link " + link.getId(), null, link);
        chart = new LinkVolumesAnalysis(context.model, linkObject, scenario);
    }

    
    public void setTimeRange(double fromSeconds, double toSeconds) {
        chart.setTimeRange(fromSeconds, toSeconds);
    }
    
    
    /**
     * Both strings are parsed into seconds by Time.parseTime, and the numeric overload then
     * applies them.
     */
    public void setTimeRange(String from, String to) {
        setTimeRange(Time.parseTime(from).doubleValue(), Time.parseTime(to).doubleValue());
    }
    
    
    public void setScalingFactor(double factor) {
        chart.setScaleFactor(factor);
    }
    
    
    public void setAggregation(int minutes) {
        chart.setTimeBinSizeInMinutes(minutes);
    }
    
    
    public void exportGraph(String format, int width, int height, String filename) {
        CoreScriptUtils.exportGraph(context, chart.getChart(), format, width, height, filename);
    }
    
    
    public void exportData(String format, String filename) {
        CoreScriptUtils.exportData(context, chart.getTable(), format, filename);
    }
    
}

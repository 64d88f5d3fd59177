/*
 * Exposes a route grid chart as a script analysis so scripts can choose a time window and export
 * the chart or its data table. The chart is built once in the constructor. setTimeRange recomputes
 * it, and both exports read whatever the chart holds at that moment, so they reflect the last
 * range set.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;

public class RouteGridAnalysis extends ScriptAnalysis {

    /**
     * Fully qualified because the chart class has the same simple name as this class.
     */
    private final com.welrania.via.extensions.transit.queries.transitLine.load.RouteGridAnalysis chart;

    public RouteGridAnalysis(ScriptContext ctx, Transit transit,
            TransitLine transitLine, TransitRoute transitRoute, Vehicles vehicles)
    {
        super(ctx);
        chart = new com.welrania.via.extensions.transit.queries.transitLine.load.RouteGridAnalysis(transitLine, transitRoute, transit, vehicles);
    }

    public void setTimeRange(double from, double to) {
        chart.update(from, to);
    }

    public void setTimeRange(String from, String to) {
        // Each string is converted with Time.parseTime before the call is delegated to the numeric
        // overload. The range therefore uses whatever unit parseTime produces.
        setTimeRange(Time.parseTime(from).doubleValue(), Time.parseTime(to).doubleValue());
    }

    public void exportGraph(String format, int width, int height, String filename) {

        // The chart comes from getSChart, and the data table is read separately in exportData.
        CoreScriptUtils.exportGraph(context, chart.getSChart(), format, width, height, filename);
    }

    public void exportData(String format, String filename) {

        CoreScriptUtils.exportData(context, chart.getDataTable(), format, filename);
    }
}

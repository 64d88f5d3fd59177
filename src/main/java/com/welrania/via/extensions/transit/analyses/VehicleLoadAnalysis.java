/*
 * Exposes a vehicle load chart as a script analysis. The chart is built once from the transit
 * data, line, route and vehicles. setTimeRange recomputes it, and exportGraph and exportData write
 * its current chart and data table through the shared script export helpers.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.extensions.transit.queries.transitLine.load.VehicleLoadChart;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;

public class VehicleLoadAnalysis extends ScriptAnalysis {
    /**
     * Created once in the constructor and updated in place by each setTimeRange call.
     */
    private final VehicleLoadChart chart;

    public VehicleLoadAnalysis(ScriptContext ctx, Transit transit, TransitLine transitLine, TransitRoute transitRoute, Vehicles vehicles) {
        super(ctx);
        chart = new VehicleLoadChart(transit, transitLine, transitRoute, vehicles);
    }

    public void setTimeRange(double from, double to) {
        chart.update(from, to);
    }

    public void setTimeRange(String from, String to) {
        // Both bounds are parsed with Time.parseTime, then the call goes to the numeric overload.
        setTimeRange(Time.parseTime(from).doubleValue(), Time.parseTime(to).doubleValue());
    }

    public void exportGraph(String format, int width, int height, String filename) {
        // The export reflects the most recent update call on the chart.
        CoreScriptUtils.exportGraph(context, chart.getChart(), format, width, height, filename);
    }

    public void exportData(String format, String filename) {
        CoreScriptUtils.exportData(context, chart.getDataTable(), format, filename);
    }
}

/*
 * Builds vehicle load script analyses from a schedule layer, a line id and a route id.
 * createAnalysis unwraps the layer, checks its type, resolves the line within the schedule and
 * then the route within that line. On the first bad or unknown value it writes a message to the
 * script output and returns null. Transit data and vehicles both come from the given layer.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptAnalysisFactory;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.scripting.ScriptUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class VehicleLoadAnalysisFactory implements ScriptAnalysisFactory {
    @Override
    public String getIdentifier() {
        return "transit:vehicleLoad";
    }

    @Override
    public Map<String, Class<?>> getParameters() {
        // LinkedHashMap preserves the declared order schedule, line, route.
        Map<String, Class<?>> result = new LinkedHashMap<>();
        result.put("schedule", TransitScheduleLayer.class);
        result.put("line", String.class);
        result.put("route", String.class);
        return result;
    }

    @Override
    public ScriptAnalysis createAnalysis(Map<String, Object> parameters, ScriptContext ctx) {
        Object schedule = parameters.get("schedule");
        // Layers passed through the script wrapper are unwrapped so that the instanceof check sees
        // the real layer type.
        if (schedule instanceof ScriptLayer) {
            schedule = ScriptUtils.unwrap((ScriptLayer)schedule);
        }
        if (!(schedule instanceof TransitScheduleLayer)) {
            ctx.out.writeln("schedule is of wrong type!");
            return null;
        }
        Object transitLine = parameters.get("line");
        if (!(transitLine instanceof String)) {
            ctx.out.writeln("line is of wrong type, must be String!");
            return null;
        }
        // The line id string is replaced by the looked-up TransitLine. A null result means the
        // schedule has no line with that id.
        transitLine = ((TransitScheduleLayer)schedule).getSchedule().getTransitLine(Id.create((String)transitLine));
        if (transitLine == null) {
            ctx.out.writeln("line " + parameters.get("line") + " does not exist.");
            return null;
        }
        Object transitRoute = parameters.get("route");
        if (!(transitRoute instanceof String)) {
            ctx.out.writeln("route is of wrong type, must be String!");
            return null;
        }
        // The route is resolved only within the line just found.
        transitRoute = ((TransitLine)transitLine).getRoute(Id.create((String)transitRoute));
        if (transitRoute == null) {
            ctx.out.writeln("route " + parameters.get("route") + " does not exist.");
            return null;
        }
        // Every cast is guarded by an earlier check that returned on a mismatch.
        return new VehicleLoadAnalysis(ctx, ((TransitScheduleLayer)schedule).getScenario().transit(), (TransitLine) transitLine, (TransitRoute) transitRoute, ((TransitScheduleLayer)schedule).getTransitVehicles().getVehicles());
    }
}

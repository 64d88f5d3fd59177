/*
 * Builds route grid script analyses from a schedule layer, a line id and a route id. It uses the
 * same ordered checks as the other transit factories: each failure writes a message and returns
 * null. Unlike the route-flow factory, it holds no scenario of its own. It takes transit data from
 * the scenario of the schedule layer it is given.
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

public class RouteGridAnalysisFactory implements ScriptAnalysisFactory {

    @Override
    public String getIdentifier() {
        return "transit:routeGrid";
    }

    @Override
    public Map<String, Class<?>> getParameters() {
        // Insertion order is kept, so the parameters are listed as schedule, line, route.
        Map<String, Class<?>> result = new LinkedHashMap<>();
        result.put("schedule", TransitScheduleLayer.class);
        result.put("line", String.class);
        result.put("route", String.class);
        return result;
    }

    @Override
    public ScriptAnalysis createAnalysis(Map<String, Object> parameters, ScriptContext ctx) {
        Object schedule = parameters.get("schedule");
        // Script-wrapped layers are unwrapped before the type check, so both wrapped and bare
        // layers are accepted.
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
        // The parameter variable now holds the TransitLine, which is why the message uses
        // parameters.get("line") to show the id.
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
        // The route is looked up only within the resolved line, so the same route id under another
        // line does not match.
        transitRoute = ((TransitLine)transitLine).getRoute(Id.create((String)transitRoute));
        if (transitRoute == null) {
            ctx.out.writeln("route " + parameters.get("route") + " does not exist.");
            return null;
        }
        // Transit data comes from the layer's own scenario, so the analysis always uses the
        // scenario the schedule belongs to.
        return new RouteGridAnalysis(ctx, ((TransitScheduleLayer)schedule).getScenario().transit(), (TransitLine) transitLine, (TransitRoute) transitRoute, ((TransitScheduleLayer)schedule).getTransitVehicles().getVehicles());
    }
}

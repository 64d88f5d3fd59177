/*
 * Builds a route-flow script analysis from three named parameters: a schedule layer, a line id and
 * a route id. createAnalysis checks the parameters in order. It resolves the line inside the
 * schedule, then the route inside that line. At the first failure it writes a message to the
 * script output and returns null. Each analysis it creates gets the scenario passed to this
 * factory's constructor and the layer's transit vehicles.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Id;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptAnalysisFactory;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.scripting.ScriptUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class RouteFlowAnalysisFactory implements ScriptAnalysisFactory {

    /**
     * Passed unchanged to every RouteFlowAnalysis this factory creates.
     */
    private final Scenario scenario;

    public RouteFlowAnalysisFactory(Scenario scenario) {
        this.scenario = scenario;
    }

    @Override
    public String getIdentifier() {
        return "transit:routeFlow";
    }

    @Override
    public Map<String, Class<?>> getParameters() {
        // LinkedHashMap keeps the declared order (schedule, line, route) for anyone iterating the
        // parameters.
        Map<String, Class<?>> result = new LinkedHashMap<>();
        result.put("schedule", TransitScheduleLayer.class);
        result.put("line", String.class);
        result.put("route", String.class);
        return result;
    }

    @Override
    public ScriptAnalysis createAnalysis(Map<String, Object> parameters, ScriptContext ctx) {
        Object schedule = parameters.get("schedule");
        // A wrapped script layer is unwrapped first so that the type check below tests the
        // underlying layer.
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
        // The variable is reused, changing from the id string to the looked-up TransitLine, so the
        // error message below re-reads the original id from parameters.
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
        // The route lookup is scoped to the resolved line, so a route id that exists only under
        // another line is reported as missing.
        transitRoute = ((TransitLine)transitLine).getRoute(Id.create((String)transitRoute));
        if (transitRoute == null) {
            ctx.out.writeln("route " + parameters.get("route") + " does not exist.");
            return null;
        }
        // The casts are valid here because every earlier check returned on a mismatch or a null
        // lookup.
        return new RouteFlowAnalysis(ctx, (TransitLine)transitLine, (TransitRoute)transitRoute, ((TransitScheduleLayer)schedule).getTransitVehicles().getVehicles(), this.scenario);
    }
}

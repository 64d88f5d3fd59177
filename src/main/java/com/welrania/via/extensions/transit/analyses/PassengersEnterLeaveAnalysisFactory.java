/*
 * Creates PassengersEnterLeaveAnalysis objects for scripts under the identifier
 * transit:passengersEnterLeave. Parameters are a schedule layer and line and route ids;
 * createAnalysis checks the schedule's type, finds the line in its schedule, then finds the route
 * on that line. Each failed step prints a message to the script output and returns null, so
 * callers must handle a null analysis.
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

public class PassengersEnterLeaveAnalysisFactory implements ScriptAnalysisFactory {

  @Override
  public String getIdentifier() {
    return "transit:passengersEnterLeave";
  }

  @Override
  public Map<String, Class<?>> getParameters() {
    LinkedHashMap<String, Class<?>> map = new LinkedHashMap<>();
    map.put("schedule", TransitScheduleLayer.class);
    map.put("line", String.class);
    map.put("route", String.class);
    return map;
  }

  @Override
  public ScriptAnalysis createAnalysis(Map<String, Object> params, ScriptContext context) {
    Object scheduleParam = params.get("schedule");
    if (scheduleParam instanceof ScriptLayer) {
      // A wrapped script layer is unwrapped first, so both wrapped and raw schedule layers pass
      // the check below.
      scheduleParam = ScriptUtils.unwrap((ScriptLayer) scheduleParam);
    }
    if (!(scheduleParam instanceof TransitScheduleLayer)) {
      context.out.writeln("schedule is of wrong type!");
      return null;
    }

    Object lineIdParam = params.get("line");
    TransitLine line;
    if (lineIdParam instanceof String) {
      line = ((TransitScheduleLayer) scheduleParam).getSchedule().getTransitLine(Id.create((String) lineIdParam));
      if (line == null) {
        context.out.writeln("line " + params.get("line") + " does not exist.");
        return null;
      }
    } else {
      context.out.writeln("line is of wrong type, must be String!");
      return null;
    }

    Object routeIdParam = params.get("route");
    TransitRoute route;
    if (routeIdParam instanceof String) {
      // The route id is resolved only among the routes of the line found above.
      route = line.getRoute(Id.create((String) routeIdParam));
      if (route == null) {
        context.out.writeln("route " + params.get("route") + " does not exist.");
        return null;
      }
    } else {
      context.out.writeln("route is of wrong type, must be String!");
      return null;
    }

    // Unlike the aggregated load analysis, only the scenario's transit data is passed, not the
    // vehicles.
    return new PassengersEnterLeaveAnalysis(
            context,
            ((TransitScheduleLayer) scheduleParam).getScenario().transit(),
            line, route);
  }

}

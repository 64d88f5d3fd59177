/*
 * Builds an AggregatedVehicleLoadAnalysis from script parameters under the identifier
 * transit:aggregatedVehicleLoad. getParameters declares a schedule layer plus line and route ids,
 * and createAnalysis validates them in that order: schedule type, then line lookup in the
 * schedule, then route lookup within the line. Any failure writes a message to the script output
 * and returns null instead of throwing.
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

public class AggregatedVehicleLoadAnalysisFactory implements ScriptAnalysisFactory {

  @Override
  public String getIdentifier() {
    return "transit:aggregatedVehicleLoad";
  }

  @Override
  public Map<String, Class<?>> getParameters() {
    // A LinkedHashMap keeps the declared order: schedule, line, route.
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
      // A wrapped script layer is unwrapped before the type check, so both wrapped and raw
      // schedule layers are accepted.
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
        context.out.writeln("line " + lineIdParam + " does not exist.");
        return null;
      }
    } else {
      context.out.writeln("line is of wrong type, must be String!");
      return null;
    }

    Object routeIdParam = params.get("route");
    TransitRoute route;
    if (routeIdParam instanceof String) {
      // Routes are looked up on the chosen line, so a route id is only found if it belongs to that
      // line.
      route = line.getRoute(Id.create((String) routeIdParam));
      if (route == null) {
        context.out.writeln("route " + routeIdParam + " does not exist.");
        return null;
      }
    } else {
      context.out.writeln("route is of wrong type, must be String!");
      return null;
    }
    // Transit data and vehicles both come from the same schedule layer, through its scenario and
    // its transit vehicles.
    return new AggregatedVehicleLoadAnalysis(context, ((TransitScheduleLayer) scheduleParam).getScenario().transit(), line, route, ((TransitScheduleLayer) scheduleParam).getTransitVehicles().getVehicles());
  }
}

/*
 * Script-facing wrapper around the route-flow chart class of the same simple name, which is why
 * that class is referenced by its fully qualified name. The wrapped chart is built from the line,
 * route, vehicles and the scenario's transit data; the setters change the time window, coloring,
 * totals and overlap, and the export methods write the chart or its data table.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.scharts.matrixflow.MatrixLinearFlowChart;
import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;

public class RouteFlowAnalysis extends ScriptAnalysis {

  private final com.welrania.via.extensions.transit.queries.transitLine.load.RouteFlowAnalysis chart;

  public RouteFlowAnalysis(ScriptContext context, TransitLine line, TransitRoute route,
    Vehicles vehicles, Scenario scenario) {
    super(context);
    chart = new com.welrania.via.extensions.transit.queries.transitLine.load.RouteFlowAnalysis(line, route, vehicles,
      scenario.transit());
  }

  public void setTimeRange(double sec_from, double sec_to) {
    chart.update(sec_from, sec_to);
  }

  /**
   * Time strings are parsed into seconds before delegating.
   */
  public void setTimeRange(String time_from, String time_to) {
    double sec_from = Time.parseTime(time_from);
    double sec_to = Time.parseTime(time_to);
    setTimeRange(sec_from, sec_to);
  }

  public void setUseColors(boolean useColors) {
    chart.setUseColors(useColors);
  }

  /**
   * Casts the chart's SChart to MatrixLinearFlowChart, so these two setters rely on the wrapped
   * chart producing that chart type.
   */
  public void setShowTotals(boolean show) {
    ((MatrixLinearFlowChart) chart.getSChart()).setShowTotals(show);
  }

  public void setOverlapping(boolean overlapping) {
    ((MatrixLinearFlowChart) chart.getSChart()).setOverlapping(overlapping);
  }

  public void exportGraph(String format, int width, int height, String file) {
    CoreScriptUtils.exportGraph(context, chart.getSChart(), format, width, height, file);
  }

  public void exportData(String format, String file) {
    CoreScriptUtils.exportData(context, chart.getDataTable(), format, file);
  }

}

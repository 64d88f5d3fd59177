/*
 * Exposes an aggregated vehicle-load chart for one route of one line to scripts: the chart is
 * built at construction, setTimeRange recomputes it for a time window, and the export methods
 * write its graph or data table.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.vehicles.Vehicles;
import com.welrania.via.extensions.transit.queries.transitLine.load.AggregatedVehicleLoadChart;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;

public class AggregatedVehicleLoadAnalysis extends ScriptAnalysis {

  private final AggregatedVehicleLoadChart chart;

  public AggregatedVehicleLoadAnalysis(ScriptContext context, Transit transit, TransitLine line, TransitRoute route, Vehicles vehicles) {
    super(context);
    chart = new AggregatedVehicleLoadChart(transit, line, route);
  }

  public void setTimeRange(double sec_from, double sec_to) {
    chart.update(sec_from, sec_to);
  }

  /**
   * Parses both strings with Time.parseTime into seconds and delegates to the numeric overload, so
   * both forms update the chart the same way.
   */
  public void setTimeRange(String time_from, String time_to) {
    double sec_from = Time.parseTime(time_from);
    double sec_to = Time.parseTime(time_to);
    setTimeRange(sec_from, sec_to);
  }

  public void exportGraph(String format, int width, int height, String file) {
    CoreScriptUtils.exportGraph(context, chart.getChart(), format, width, height, file);
  }

  public void exportData(String format, String file) {
    CoreScriptUtils.exportData(context, chart.getDataTable(), format, file);
  }

}

/*
 * Exposes a passengers-entering-and-leaving chart for one route of one line to scripts; the chart
 * is built once at construction, setTimeRange recomputes it for a window, and the exports write
 * its graph or data table through CoreScriptUtils.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.extensions.transit.queries.transitLine.load.PassengersEnterLeaveChart;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;

public class PassengersEnterLeaveAnalysis extends ScriptAnalysis {

  private final PassengersEnterLeaveChart chart;

  public PassengersEnterLeaveAnalysis(ScriptContext context, Transit transit, TransitLine line, TransitRoute route) {
    super(context);
    chart = new PassengersEnterLeaveChart(transit, line, route);
  }

  public void setTimeRange(double sec_from, double sec_to) {
    chart.update(sec_from, sec_to);
  }

  /**
   * Converts both time strings to seconds with Time.parseTime, then uses the numeric overload, so
   * text and numeric ranges behave alike.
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

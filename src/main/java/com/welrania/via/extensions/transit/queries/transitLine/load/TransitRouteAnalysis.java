/*
 * Contract for one analysis in the route panel. It supplies a display name, chart and table views
 * with their settings panels, and recomputes either for a time range or for a single departure.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.scharts.api.SChart;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.jfree.chart.JFreeChart;

public interface TransitRouteAnalysis
{

  String getName();

  JFreeChart getChart();

  SChart getSChart();

  JPanel getChartSettings();

  JTable getDataTable();

  JPanel getTableSettings();

  void update(double start, double end);

  void update(TransitLine line, TransitRoute route, Departure departure);

}

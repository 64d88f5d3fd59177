package com.welrania.via.extensions.transit.queries.transitLine.load;

import javax.swing.JPanel;

/**
 * Base class for settings panels of transit route analyses.
 *
 */
public abstract class TransitRouteAnalysisSettings extends JPanel
{
  private static final long serialVersionUID = 1L;
  /**
   * No-op default so subclasses can call it before a runnable is set.
   */
  protected Runnable updateChart = () -> { };

  /**
   * @param updateChart
   *          the updateChart to set
   */
  public void setUpdateChartRunnable(Runnable updateChart)
  {
    this.updateChart = updateChart;
  }
}

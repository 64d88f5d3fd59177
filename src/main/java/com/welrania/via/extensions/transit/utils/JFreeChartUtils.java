/*
 * Draws a JFreeChart onto the Graphics2D that Swing2PDF provides, at the given width and height,
 * and writes the result to a PDF file.
 */
package com.welrania.via.extensions.transit.utils;

import com.welrania.via.gui.chartInfoWindow.Swing2PDF;

import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.JFreeChart;

public final class JFreeChartUtils {

  private JFreeChartUtils() {}

  public static void saveChartAsPDF(File file, JFreeChart chart, int width, int height)
      throws IOException {
    // A null chart does nothing, and no file is opened.
    if (chart != null) {
      BufferedOutputStream out = null;
      out = new BufferedOutputStream(new FileOutputStream(file));
      Swing2PDF pdf = new Swing2PDF(out, width, height);
      Rectangle2D r2D = new Rectangle2D.Double(0, 0, width, height);
      chart.draw(pdf.getGraphics2D(), r2D, null);
      // Closing comes after drawing so that the drawn page is written.
      pdf.close();
    }
  }
}

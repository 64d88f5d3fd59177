/*
 * Provides static helpers that let scripts save a chart as a PNG or PDF file, or save a JTable as
 * a data file. The table format is chosen by matching the format string against the file
 * extensions of the exporter factories registered in the model. Problems are written as text to
 * the script context's output rather than thrown: a null chart or table, an unknown format, or an
 * I/O error.
 */
package com.welrania.via.extensions.transit.analyses;

import com.welrania.scharts.api.SChart;
import com.welrania.scharts.api.SChartUtils;
import com.welrania.utils.UncheckedIOException;
import com.welrania.via.ViaModel;
import com.welrania.via.data.tableexporter.TableDataFileExporter;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.extensions.transit.utils.JFreeChartUtils;
import com.welrania.via.scripting.ScriptContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JTable;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;

public final class ScriptUtils {

  private ScriptUtils() {}

  public static void exportGraph(
      ScriptContext context, JFreeChart chart, String format, int width, int height, String filename) {
    if (chart == null) {
      context.out.writeln("No chart to export");
      return;
    }

    try {
      switch (format) {
        case "png":
          // Turns alpha encoding on and uses compression level 9, and passes null so no chart
          // rendering info is collected.
          ChartUtils.saveChartAsPNG(
            new File(filename),
            chart,
            width,
            height,
            null,
            true,
            9);
          break;
        case "pdf":
          JFreeChartUtils.saveChartAsPDF(new File(filename), chart, width, height);
          break;
        default:
          context.out.writeln("Unsupported format: " + format);
          break;
      }
    } catch (Exception e) {
      // Any failure from either writer is reduced to its message on the script output, so the
      // script keeps running.
      context.out.writeln(e.getMessage());
    }
  }

  public static void exportGraph(
      ScriptContext context, SChart chart, String format, int width, int height, String filename) {
    if (chart == null) {
      context.out.writeln("No chart to export");
      return;
    }

    try {
      switch (format) {
        case "png":
          SChartUtils.saveAsPNG(new File(filename), chart, width, height);
          break;
        case "pdf":
          SChartUtils.saveAsPDF(new File(filename), chart, width, height);
          break;
        default:
          context.out.writeln("Unsupported format: " + format);
          break;
      }
    } catch (UncheckedIOException e) {
      context.out.writeln(e.getMessage());
    }
  }

  public static void exportData(ScriptContext context, JTable table, String format, String filename) {
    if (table == null) {
      context.out.writeln("No data to export");
      return;
    }

    // A format such as "csv" selects the first registered factory whose extension is exactly
    // "csv".
    TableDataFileExporterFactory factory = findTableDataExporter(context.model, format);
    if (factory == null) {
      context.out.writeln("unsupported data format: " + format);
      return;
    }

    try {
      // The exporter is sized to the table's column count, which matches the row arrays built in
      // exportTable.
      exportTable(factory.createTableExporter(filename, table.getColumnCount()), table);
    } catch (IOException e) {
      context.out.writeln("Error exporting the data: " + e.getMessage());
    }
  }

  private static TableDataFileExporterFactory findTableDataExporter(ViaModel model, String type) {
    Collection<? extends TableDataFileExporterFactory> factories =
        model.registry().findAll(TableDataFileExporterFactory.class);
    for (TableDataFileExporterFactory f : factories) {
      // The match is case-sensitive and follows the registry's iteration order; null means no
      // factory matched.
      if (f.getFileExtension().equals(type)) {
        return f;
      }
    }
    return null;
  }

  private static void exportTable(TableDataFileExporter exporter, JTable table) throws IOException {
    int nOfRows = table.getRowCount();
    int nOfCols = table.getColumnCount();

    // print headers
    Object[] data = new Object[nOfCols];
    for (int col = 0; col < nOfCols; col++) {
      data[col] = table.getModel().getColumnName(col);
    }
    //XXX: get the rigth names for the columns
    if (nOfCols > 0 && data[0].equals("A")) {
      for (int col = 0; col < nOfCols; col++) {
        data[col] = table.getColumnModel().getColumn(col).getHeaderValue().toString();
      }
    }

    // The header row is written before any data row, so it is always the first row of the file.
    exporter.writeRow(data);

    for (int row = 0; row < nOfRows; row++) {
      data = new Object[nOfCols];
      for (int col = 0; col < nOfCols; col++) {
        data[col] = table.getValueAt(row, col);
      }
      exporter.writeRow(data);
    }
    // The exporter is closed only after the last data row has been written.
    exporter.close();
  }
}

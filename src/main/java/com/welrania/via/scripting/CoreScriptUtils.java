/*
 * Lets scripts save a chart as a PNG or PDF file, or write a table's contents to a data file. Null
 * input, unknown formats and caught I/O errors are written as messages to the script's output. For
 * tables, the exporter factory is looked up in the model's registry by file extension. An exporter
 * is created for the table's column count, then it is given a header row and one row per table row
 * before it is closed.
 */
package com.welrania.via.scripting;

import com.welrania.scharts.api.SChart;
import com.welrania.scharts.api.SChartUtils;
import com.welrania.utils.UncheckedIOException;
import com.welrania.via.ViaModel;
import com.welrania.via.data.tableexporter.TableDataFileExporter;
import com.welrania.via.data.tableexporter.TableDataFileExporterFactory;
import com.welrania.via.utils.JFreeChartUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JTable;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;

/**
 * Utility class providing static methods that can be used from scripts to
 * export data.
 */
public class CoreScriptUtils {

	/**
	 * The format must be exactly "png" or "pdf", matched case-sensitively. PNG output is written
	 * with alpha encoding and compression level 9. Any exception from either save call is caught
	 * and only its message is printed.
	 */
	public static void exportGraph(ScriptContext context, JFreeChart chart,
			String format, int width, int height, String filename) {
		if (chart == null) {
			context.out.writeln("No chart to export");
			return;
		}
		try {
			switch (format) {
			case "png":
				ChartUtils.saveChartAsPNG(new File(filename), chart, width,
						height, null, true, 9);
				break;
			case "pdf":
				JFreeChartUtils.saveChartAsPDF(new File(filename), chart, width, height);
				break;
			default:
				context.out.writeln("Unsupported format: " + format);
			}
		} catch (Exception e) {
			context.out.writeln(e.getMessage());
		}
	}
	
	/**
	 * Matches formats the same way as the JFreeChart overload, but only UncheckedIOException is
	 * caught here, so any other failure reaches the calling script.
	 */
	public static void exportGraph(ScriptContext context, SChart chart,
			String format, int width, int height, String filename) {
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
			}
		} catch (UncheckedIOException e) {
			context.out.writeln(e.getMessage());
		}
	}

	public static void exportData(ScriptContext context, JTable table,
			String format, String filename) {
		if (table == null) {
			context.out.writeln("No data to export");
			return;
		}

		// The format string doubles as the file extension that selects the exporter.
		TableDataFileExporterFactory factory = findTableDataExporter(
				context.model, format);
		if (factory == null) {
			context.out.writeln("unsupported data format: " + format);
			return;
		}

		try {
			exportTable(factory.createTableExporter(filename,
					table.getColumnCount()), table);
		} catch (IOException e) {
			context.out.writeln("Error exporting the data: " + e.getMessage());
		}
	}

	/**
	 * Returns the first registered factory whose extension equals type exactly, or null when none
	 * matches or nothing is registered.
	 */
	private static TableDataFileExporterFactory findTableDataExporter(
			ViaModel model, String type) {
		Collection<? extends TableDataFileExporterFactory> factories = model
				.registry().findAll(TableDataFileExporterFactory.class);

		for (TableDataFileExporterFactory f : factories) {
			if (f.getFileExtension().equals(type)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The header row uses model column names, falling back to the view's header labels. Data cells
	 * are read through the JTable, so they follow the view's row and column order.
	 */
	private static void exportTable(TableDataFileExporter exporter,
			JTable table) throws IOException {
		int nOfRows = table.getRowCount();
		int nOfCols = table.getColumnCount();
		Object[] data;

		data = new Object[nOfCols];
		for (int col = 0; col < nOfCols; col++)
			data[col] = table.getModel().getColumnName(col);

		// dummy column titles; use label headers instead
		if (nOfCols > 0 && data[0].equals("A"))
			for (int col = 0; col < nOfCols; col++)
				data[col] = table.getColumnModel().getColumn(col)
						.getHeaderValue().toString();

		exporter.writeRow(data);

		for (int row = 0; row < nOfRows; row++) {
			data = new Object[nOfCols];
			for (int col = 0; col < nOfCols; col++) {
				data[col] = table.getValueAt(row, col);
			}
			exporter.writeRow(data);
		}
		exporter.close();
	}
}

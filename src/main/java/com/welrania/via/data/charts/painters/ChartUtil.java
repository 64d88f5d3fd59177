/*
 * Formats chart values as an HTML table or a read-only JTable listing each name, its raw value and
 * its share of the sum of absolute values.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;

import java.text.DecimalFormat;

import javax.swing.JTable;

public class ChartUtil {
	
	/**
	 * The percent pattern multiplies by 100 and keeps up to two decimals: 0.125 shows as 12.5%.
	 */
	private final static DecimalFormat df = new DecimalFormat("##.##%");
	
	public static String getHtmlTable(String[] names, double[] values) {
		double sum = calcSum(values);

		StringBuilder text = new StringBuilder("<html>"); 
		text.append("<table>");
		text.append("<tr>");
		text.append("<th>Attribute</th>");
		text.append("<th>Absolute</th>");
		text.append("<th>Relative</th>");
		text.append("</tr>");

		// Rows follow names, so values needs at least as many entries; extra values are not shown.
		for (int i = 0; i < names.length; i+=1) {
			text.append("<tr>");
			text.append("<td>");
			text.append(names[i]);
			text.append("</td>");
			
			text.append("<td>");
			text.append(values[i]);
			text.append("</td>");

			text.append("<td>");
			// Shares use absolute values: {2, -6} gives 25% and 75%.
			text.append(df.format(Math.abs(values[i]) / sum));
			text.append("</td>");
			text.append("</tr>");
		}

		text.append("</table>");
		text.append("</html>");
		
		return text.toString();
	}

	public static JTable getJTable(String[] names, double[] values) {
		double sum = calcSum(values);
		
		CustomTableModel model = new CustomTableModel(names.length, 3)
				.editableColumns(new boolean[] { false, false, false })
				.columnNames(new String[] { "Attribute", "Absolute", "Relative" });
		
		JTable table = new JTable(model);
		CopyPasteEnabler.enable(table, true, false);
		table.setCellSelectionEnabled(true);
		
		for (int i=0; i<names.length; i++) {
			model.setValueAt(names[i], i, 0);
			// The absolute column holds the raw double, not text.
			model.setValueAt(values[i], i, 1);
			model.setValueAt(df.format((Math.abs(values[i]) / sum)), i, 2);
		}

		return table;
	}

	/**
	 * Sums absolute values; unlike the painters, this does not skip non-finite values.
	 */
	private static double calcSum(double[] values) {
		double sum = 0d;
		for (int i = 0; i < values.length; i++) {
			sum += Math.abs(values[i]);
		}
		return sum;
	}

	
}

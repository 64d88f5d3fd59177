package com.welrania.via.extensions.transit.queries.routeDepartures;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaModel;
import com.welrania.via.queries.QueryResultSettingsPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Table of the departures of a route, one row per departure in the order of the result: time,
 * departure id, line and route.
 */
class DeparturesResultPanel extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Create the panel. The model is not needed to list the departures.
	 */
	public DeparturesResultPanel(DeparturesQueryResult result, ViaModel model) {
		JScrollPane scrollPane = new JScrollPane();

		// The row count is fixed here from the result length, so the model below is created with
		// exactly this many rows and the loop fills them by index.
		int count = result.data.length;
		// Singular only for exactly one, e.g. "1 departure", "0 departures".
		JLabel lblCount = new JLabel(count + " departure" + (count == 1 ? "" : "s"));

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
						.addComponent(lblCount))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblCount)
					.addContainerGap())
		);

		// Rows exist before the loop runs, so values are written with setValueAt instead of added;
		// the loop must not write more than count rows.
		JTable table = new JTable(new CustomTableModel(count, 4).columnNames("Time", "Departure", "Line", "Route").makeReadOnly());
		table.setFillsViewportHeight(true);
		// Rows can be copied out, e.g. into a spreadsheet.
		CopyPasteEnabler.enable(table, true, false);
		scrollPane.setViewportView(table);
		setLayout(groupLayout);

		// Rows follow the iteration order of result.data, so the table keeps the order of the
		// result.
		int row = 0;
		for (DepartureInfo info : result.data) {
			table.setValueAt(Time.writeTime(info.depTime), row, 0);
			table.setValueAt(info.departureId.toString(), row, 1);
			table.setValueAt(info.line.getId().toString(), row, 2);
			table.setValueAt(info.route.getId().toString(), row, 3);
			row++;
		}
	}
}

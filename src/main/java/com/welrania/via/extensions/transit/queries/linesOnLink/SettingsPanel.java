/*
 * Builds the table shown for a lines-on-link result. It has one row per matched route, holding the
 * line id, the route id and a button that opens queries on that route. Rows follow the order of
 * the RouteInfo list, and the table model is created with exactly that many rows before any cell
 * is written.
 */
package com.welrania.via.extensions.transit.queries.linesOnLink;

import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

class SettingsPanel extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;
	private JTable table;

	/**
	 * Create the panel.
	 */
	public SettingsPanel(QueryObjectActionManager manager, String name, List<RouteInfo> infos) {
		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(this);
		// The scroll pane fills the panel inside the container gaps. It prefers 170 wide and 180
		// high and may grow without bound.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
					.addContainerGap())
		);
		
		// Only column 2 is editable, so clicks in the button column reach the cell editor set
		// below while the id columns stay read-only.
		table = new JTable(new DefaultTableModel(infos.size(), 3) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 2;
			}
		});
		table.setShowGrid(false);
		table.setShowVerticalLines(false);
		table.setRowSelectionAllowed(false);
		table.setFillsViewportHeight(true);
		CopyPasteEnabler.enable(table, true, false);
		scrollPane.setViewportView(table);
		setLayout(groupLayout);
		
		table.getColumnModel().getColumn(0).setHeaderValue("Line");
		table.getColumnModel().getColumn(1).setHeaderValue("Route");
		table.getColumnModel().getColumn(2).setHeaderValue("");
		
		// The button column is held to 16 pixels, both preferred and maximum.
		table.getColumnModel().getColumn(2).setPreferredWidth(16);
		table.getColumnModel().getColumn(2).setMaxWidth(16);
		
		ButtonCellRenderer bcr;
		// One ButtonCellRenderer serves as both renderer and editor of column 2.
		table.getColumnModel().getColumn(2).setCellRenderer(bcr = new ButtonCellRenderer());
		table.getColumnModel().getColumn(2).setCellEditor(bcr);

		int n = infos.size();
		for (int i=0; i<n; i++) {
			RouteInfo s = infos.get(i);
			
			table.setValueAt(s.line.getId(), i, 0);
			table.setValueAt(s.route.getId(), i, 1);
			
			// Each button wraps a new TransitRouteObject built from this row's layer, line and
			// route.
			table.setValueAt(new QueryButton(manager, new QueryObject[] {new TransitRouteObject(s.layer, s.line, s.route)}), i, 2);
		}
	}
}

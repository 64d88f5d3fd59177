package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.ViaResource;
import com.welrania.via.layers.AbstractLayer;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Builds a read-only 8x2 table of statistics for the layer's schedule: the extent's min and max X
 * and Y, then the counts of stop facilities, lines, routes and departures. Everything is computed
 * once in the constructor, so the window shows a snapshot and is not refreshed if the schedule
 * changes afterwards. Lines and routes are counted by walking each line's routes, and the
 * departures of each route are added to a running total.
 */
class StatsWindow extends JFrame {
	private final TransitScheduleLayer layer;
	private JTable table;

	public StatsWindow(final TransitScheduleLayer layer) {
		super();
		setTitle("Transit Schedule Statistics");
		setIconImages(ViaResource.getWindowIcons());

		this.layer = layer;

		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 266, Short.MAX_VALUE)
					.addContainerGap())
		);
		// The model is fixed at eight rows, one for each setValueAt pair below, so adding a
		// statistic also means raising this row count.
		table = new JTable(new DefaultTableModel(8, 2) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getColumnName(int column) {
				// Every column name is empty, so the table header shows no labels.
				return "";
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				// This blocks only editing by the user; JTable.setValueAt passes through to the
				// model, so the values below are still stored.
				return false;
			}
		});
		
		table.setFillsViewportHeight(true);
		CopyPasteEnabler.enable(table, true, false);
		scrollPane.setViewportView(table);
		getContentPane().setLayout(groupLayout);

		TransitSchedule schedule = layer.getSchedule();
		int cntLines = 0;
		int cntRoutes = 0;
		int cntDepartures = 0;

		// For example, two lines with three routes and one route, whose routes have 10, 5, 0 and 7
		// departures, give 2 lines, 4 routes and 22 departures.
		for (TransitLine line : schedule.getTransitLines()) {
			cntLines++;
			for (TransitRoute route : line.getRoutes()) {
				cntRoutes++;
				cntDepartures += route.getNumberOfDepartures();
			}
		}

		// The extent is read once, so the bounds in rows 0 to 3 are a snapshot of it.
		AbstractLayer.Extent extent = layer.getExtent();
		
		table.setValueAt("min. X value", 0, 0);
		table.setValueAt(extent.minX, 0, 1);
		table.setValueAt("min. Y value", 1, 0);
		table.setValueAt(extent.minY, 1, 1);

		table.setValueAt("max. X value", 2, 0);
		table.setValueAt(extent.maxX, 2, 1);
		table.setValueAt("max. Y value", 3, 0);
		table.setValueAt(extent.maxY, 3, 1);

		table.setValueAt("Number of stop facilities", 4, 0);
		table.setValueAt(schedule.getNumberOfFacilities(), 4, 1);
		table.setValueAt("Number of transit lines", 5, 0);
		table.setValueAt(cntLines, 5, 1);
		table.setValueAt("Number of transit routes", 6, 0);
		table.setValueAt(cntRoutes, 6, 1);
		table.setValueAt("Number of departures", 7, 0);
		table.setValueAt(cntDepartures, 7, 1);

		SwingUtils.addCloseMenu(this);
		// pack sizes the window from the scroll pane's preferred size of 438 by 266 plus the
		// container gaps.
		pack();
	}
}

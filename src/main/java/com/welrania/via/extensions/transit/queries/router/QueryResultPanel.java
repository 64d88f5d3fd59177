/*
 * Panel that shows the parts of a computed transit route as a headerless, single-column list
 * inside a scroll pane. Each cell is drawn by the route-part renderer. Rows are appended one at a
 * time through addRow.
 */
package com.welrania.via.extensions.transit.queries.router;

import com.welrania.mistam.pt.analysis.raptor.RaptorRoute;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.queries.QueryResultSettingsPanel;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class QueryResultPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;
	private JTable table;

	public QueryResultPanel() {

		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(scrollPane,
						GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(scrollPane,
						GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE));
		{
			// Declaring the column class as the route part type is what makes the table pick the
			// custom renderer registered below. The null name matches the hidden header.
			TableModel model = new CustomTableModel(0, 1).columnNames(new String[] { null })
					.editableColumns(new boolean[] { false })
					.columnClasses(new Class<?>[] { RaptorRoute.RoutePart.class });
			table = new JTable(model);
		}
		SwingUtils.hideTableGrid(table);
		RoutePartCellRenderer renderer = new RoutePartCellRenderer();
		table.setFillsViewportHeight(true);
		table.setDefaultRenderer(RaptorRoute.RoutePart.class, renderer);
		// Rows take the renderer's three-label height, because a JTable row height does not adapt
		// to its cell contents.
		table.setRowHeight(renderer.getHeight());
		table.setTableHeader(null);
		scrollPane.setViewportView(table);
		setLayout(groupLayout);
	}

	/**
	 * Assumes the table still holds the CustomTableModel set in the constructor, since it casts
	 * without checking.
	 */
	void addRow(RaptorRoute.RoutePart part) {
		CustomTableModel model = (CustomTableModel) table.getModel();
		model.addRow(new Object[] { part });
	}

}

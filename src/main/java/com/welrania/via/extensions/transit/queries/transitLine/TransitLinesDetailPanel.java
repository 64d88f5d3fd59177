/*
 * Settings panel for TransitLinesDetail: a two-column table with one row per line, holding the
 * line id and a query button for that line. The constructor lays out a single scroll pane and
 * builds the table model and columns. setupComponents then fills the rows from the detail's lines,
 * using the model's query manager.
 */
package com.welrania.via.extensions.transit.queries.transitLine;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.extensions.transit.queries.TransitRouteObject;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectActionManager;
import com.welrania.via.queries.QueryResultSettingsPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class TransitLinesDetailPanel extends QueryResultSettingsPanel {

	private static final long serialVersionUID = 1L;
	private final TransitLinesDetail detail;
	private final JTable linesTable;

	public TransitLinesDetailPanel(TransitLinesDetail detail) {
		this.detail = detail;

		JScrollPane scrollPane = new JScrollPane();

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);

        // Column 1 is declared editable and of class JButton so the ButtonCellRenderer set below
        // can act as its editor and receive clicks; the id column stays read-only.
        CustomTableModel tableModel = new CustomTableModel(0, 2)
                        .columnNames(new String[]{"Id", ""})
                        .editableColumns(new boolean[]{false, true})
                        .columnClasses(new Class[]{String.class, JButton.class});
		this.linesTable = new JTable(tableModel);

		CopyPasteEnabler.enable(linesTable, true, false);

		linesTable.setShowHorizontalLines(false);
		linesTable.setShowVerticalLines(false);
		linesTable.setShowGrid(false);
		linesTable.setFillsViewportHeight(true);

		linesTable.getColumnModel().getColumn(0).setHeaderValue("Id");
		linesTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		linesTable.getColumnModel().getColumn(1).setHeaderValue("");
		linesTable.getColumnModel().getColumn(1).setPreferredWidth(16);
		// The button column is held at 16 pixels wide.
		linesTable.getColumnModel().getColumn(1).setMaxWidth(16);

		ButtonCellRenderer bcr = new ButtonCellRenderer();
		linesTable.getColumnModel().getColumn(1).setCellRenderer(bcr);
		linesTable.getColumnModel().getColumn(1).setCellEditor(bcr);

		scrollPane.setViewportView(linesTable);
		setLayout(groupLayout);
		// Rows are added only after the columns and renderers are set up, through the same model
		// the table uses.
		setupComponents(tableModel);
	}

    /**
     * Rows follow the order of detail.lines. Each button carries a TransitRouteObject for only the
     * first route returned by the line's route collection. A line with no routes makes next()
     * throw NoSuchElementException, which propagates out of the constructor.
     */
    private void setupComponents(CustomTableModel tableModel) {

		QueryObjectActionManager queryManager = detail.model.getQueryManager();

		for (TransitLine line : detail.lines) {
			tableModel.addRow(new Object[]{line.getId().toString(),
					new QueryButton(queryManager,
							new QueryObject[]{new TransitRouteObject(detail.layer, line, line.getRoutes().iterator().next())})});
		}
	}

	private static class StopTableModel extends DefaultTableModel {
		
		private static final long serialVersionUID = 1L;

		public StopTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 2; 
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			default:
				return String.class;
			}
		}
	}
	
}

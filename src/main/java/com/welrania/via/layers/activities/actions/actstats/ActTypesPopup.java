/*
 * Lists activity types in a two-column table: an editable "Active" checkbox and the type name.
 * Every table-model change copies the Active state of the changed rows into Settings.shownTypes
 * and then redraws the chart. Rows are added one at a time through addActType. A right-click menu
 * checks or unchecks the chosen rows in column 0.
 */
package com.welrania.via.layers.activities.actions.actstats;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

public class ActTypesPopup extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	private DefaultTableModel tableModel;
	private JTable table;
	private final Settings settings;
	private final ActStatisticsChart chart;

	
	public ActTypesPopup(final Settings settings, final ActStatisticsChart chart) {
		this.settings = settings;
		this.chart = chart;
		// The preferred sizes in the layout below, 230 by 300 plus container gaps, fit inside this
		// 250 by 350 size.
		this.setSize(new Dimension(250, 350));
		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
					.addContainerGap())
		);
		
		this.tableModel = new CustomTableModel(0, 2)
				.columnNames(new String[]{"Active", "Activity Type"})
				.editableColumns(new boolean[]{true, false})
				.columnClasses(new Class[]{Boolean.class, String.class});
		this.table = new JTable(tableModel);
		table.setFillsViewportHeight(true);
		// Removing the header leaves only the checkbox and the type name on each row.
		table.setTableHeader(null);
		table.getColumnModel().getColumn(0).setMaxWidth(50);
		scrollPane.setViewportView(table);
		this.setLayout(groupLayout);
		
		// DefaultTableModel.addRow fires a rows-inserted event, so each addActType also passes
		// through here. That adds the new type to shownTypes and redraws once per row.
		tableModel.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e ) {
				// Only the rows in the event's range are read, each row's Boolean deciding whether
				// its type is added or removed.
				for (int i=e.getFirstRow(); i<=e.getLastRow(); i++) {
					boolean active = ((Boolean) tableModel.getValueAt(i, 0)).booleanValue();
					// An activity without a type has a null cell, kept as null as the chart does.
					String type = (String) tableModel.getValueAt(i, 1);
					if (active) {
						settings.shownTypes.add(type);
					} else {
						settings.shownTypes.remove(type);
					}
				}
				chart.settingsChanged();
			}});
		
		JPopupMenu popupMenu = new JPopupMenu();
		SwingUtils.addPopup(table, popupMenu);
		
		JMenuItem mntmSelect = new JMenuItem("Select");
		popupMenu.add(mntmSelect);
		// Both items act on column 0, the Active column: Select sets the chosen rows to true,
		// Deselect sets them to false.
		mntmSelect.addActionListener(new SwingUtils.RowCheckboxSelector(table, 0, true));
		JMenuItem mntmDeselect = new JMenuItem("Deselect");
		popupMenu.add(mntmDeselect);
		mntmDeselect.addActionListener(new SwingUtils.RowCheckboxSelector(table, 0, false));
	}
	
	public void addActType(String actType) {
		this.tableModel.addRow(new Object[]{true, actType});
	}

}

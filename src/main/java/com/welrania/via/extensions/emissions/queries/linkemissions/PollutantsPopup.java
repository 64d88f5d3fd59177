package com.welrania.via.extensions.emissions.queries.linkemissions;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Scrollable two-column table of all pollutants with an editable checkbox column that adds them
 * to or removes them from the analysis's shown pollutants.
 */
class PollutantsPopup extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Row i of the table shows pollutant i of Pollutant.values().
	 */
	private final Pollutant[] pollutants = Pollutant.values();

	PollutantsPopup(final LinkEmissionsAnalysis analysis) {
		final Settings settings = analysis.getSettings();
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
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
					.addContainerGap())
		);

		// Starts with zero rows and two columns. The Boolean class of column 0 makes the table
		// show checkboxes.
		final DefaultTableModel tableModel = new CustomTableModel(0, 2)
				.columnNames(new String[] { "Active", "Pollutant" })
				.editableColumns(new boolean[] { true, false })
				.columnClasses(new Class[] { Boolean.class, String.class });
		for (Pollutant p : pollutants) {
			// Rows are added in pollutants order, and the listener relies on that to map row i
			// back to pollutants[i].
			tableModel.addRow(new Object[] { settings.shownPollutants.contains(p), p.getText() });
		}
		JTable table = new JTable(tableModel);
		table.setFillsViewportHeight(true);
		table.setTableHeader(null);
		table.getColumnModel().getColumn(0).setMaxWidth(50);
		scrollPane.setViewportView(table);
		this.setLayout(groupLayout);

		// Added after the rows, so filling the table does not count as a change.
		tableModel.addTableModelListener(e -> {
			// Handles row ranges, so a bulk select or deselect from the context menu updates
			// every affected pollutant, followed by a single redraw.
			for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
				// Column 0 is filled with Boolean values, so the cast expects every edit to keep a
				// Boolean there.
				boolean active = ((Boolean) tableModel.getValueAt(i, 0)).booleanValue();
				if (active) {
					settings.shownPollutants.add(pollutants[i]);
				} else {
					settings.shownPollutants.remove(pollutants[i]);
				}
			}
			// Called once per model event, after all rows of the range are applied.
			analysis.settingsChanged();
		});

		JPopupMenu popupMenu = new JPopupMenu();
		SwingUtils.addPopup(table, popupMenu);

		JMenuItem mntmSelect = new JMenuItem("Select");
		popupMenu.add(mntmSelect);
		// Both menu items act on column 0, the checkbox column. The listener above turns their
		// changes into settings updates.
		mntmSelect.addActionListener(new SwingUtils.RowCheckboxSelector(table, 0, true));
		JMenuItem mntmDeselect = new JMenuItem("Deselect");
		popupMenu.add(mntmDeselect);
		mntmDeselect.addActionListener(new SwingUtils.RowCheckboxSelector(table, 0, false));
	}
}

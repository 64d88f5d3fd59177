/*
 * Shows a four-row table (checkbox, attribute name, status), a load button and an "Add missing
 * agents" checkbox. A click collects the checked, not-yet-loaded attributes and passes them to the
 * dataset's loadAttributes. That call comes back through showLoading, whose returned observer
 * updates the status column, and finally through showLoaded. loadedAttributes is kept across
 * clicks so an attribute is requested at most once.
 */
package com.welrania.via.data.population;

import com.welrania.utils.data.FilePositionObserver;
import com.welrania.via.data.population.MatsimPopulationDataset.Attribute;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

class SettingsPanel extends JPanel {
	/**
	 * These labels must match the Attribute display names. Otherwise findByName returns null for
	 * the row.
	 */
	static final String ATTR_AGE = "Age";
	static final String ATTR_GENDER = "Gender";
	static final String ATTR_EMPLOYED = "Employed";
	static final String ATTR_ACTLOC = "Activity Locations";

	private final MatsimPopulationDataset dataset;
	private final JTable table;
	/**
	 * Attributes are added when loading starts, not when it ends, so they cannot be requested
	 * again while a load is running.
	 */
	private final Set<Attribute> loadedAttributes = EnumSet
			.noneOf(Attribute.class);
	private final JCheckBox addMissingAgentsCheckbox;

	SettingsPanel(MatsimPopulationDataset dataset) {
		this.dataset = dataset;
		setBorder(null);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Load agent attributes
		table = new JTable(new DefaultTableModel(4, 3) {
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch (columnIndex) {
				case 0:
					return Boolean.class;
				default:
					return String.class;
				}
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}
		});

		table.setValueAt(Boolean.FALSE, 0, 0);
		table.setValueAt(ATTR_AGE, 0, 1);
		table.setValueAt(Boolean.FALSE, 1, 0);
		table.setValueAt(ATTR_GENDER, 1, 1);
		table.setValueAt(Boolean.FALSE, 2, 0);
		table.setValueAt(ATTR_EMPLOYED, 2, 1);
		table.setValueAt(Boolean.FALSE, 3, 0);
		table.setValueAt(ATTR_ACTLOC, 3, 1);
		table.getColumnModel().getColumn(0).setHeaderValue("");
		table.getColumnModel().getColumn(1).setHeaderValue("Attribute");
		table.getColumnModel().getColumn(2).setHeaderValue("Status");
		table.getColumnModel().getColumn(0).setPreferredWidth(25);
		table.getColumnModel().getColumn(1).setPreferredWidth(90);
		table.getColumnModel().getColumn(2).setPreferredWidth(65);
		table.setCellSelectionEnabled(false);
		// The header is added by hand because the table is not placed in a scroll pane, which is
		// what normally shows a JTable header.
		add(table.getTableHeader());
		add(table);

		JButton button = new JButton("Load Attributes");
		button.addActionListener(new LoadAction());
		add(button);

		addMissingAgentsCheckbox = new JCheckBox("Add missing agents");
		add(addMissingAgentsCheckbox);
	}

	/**
	 * A null cell counts as unchecked. Every checked row is cleared, including rows whose
	 * attribute was already loaded and is therefore left out of the result.
	 */
	Set<Attribute> getSelectedAttributes() {
		int rowCount = table.getRowCount();
		Set<Attribute> attributes = EnumSet.noneOf(Attribute.class);
		for (int i = 0; i < rowCount; i++) {
			Boolean selected = (Boolean) table.getValueAt(i, 0);
			if (selected != null && selected) {
				Attribute attribute = Attribute.findByName((String) table
						.getValueAt(i, 1));
				if (!loadedAttributes.contains(attribute))
					attributes.add(attribute);
				table.setValueAt(null, i, 0);
			}
		}
		return attributes;
	}

	FilePositionObserver showLoading(Set<Attribute> attributes) {
		int rowCount = table.getRowCount();
		// Sized by the attribute count. Each label appears in one row only, so idx never runs past
		// the array.
		final int[] tableRows = new int[attributes.size()];
		int idx = 0;
		for (int i = 0; i < rowCount; i++) {
			Attribute attr = Attribute.findByName((String) table.getValueAt(i,
					1));
			if (attributes.contains(attr)) {
				table.setValueAt(null, i, 0);
				table.setValueAt("loading", i, 2);
				loadedAttributes.add(attr);
				tableRows[idx++] = i;
			}
		}
		// A non-negative position shows a percentage with one decimal: position 1234 of 10000
		// gives round(123.4) = 123, then 12.3, so the status reads "loading (12.3%)". A negative
		// position shows "loaded".
		return (position, fileLength, isOpen) -> {
			String info = "loaded";
			if (position >= 0) {
				info = "loading ("
						+ (int) Math
								.round((double) position / fileLength * 1000)
						/ 10.0 + "%)";
			}
			for (int i = 0; i < tableRows.length; i++) {
				table.setValueAt(info, tableRows[i], 2);
			}
		};
	}

	/**
	 * Sets the final status only for the given attributes and clears their checkboxes.
	 */
	void showLoaded(Set<Attribute> attributes) {
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			Attribute attr = Attribute.findByName((String) table.getValueAt(i,
					1));
			if (attributes.contains(attr)) {
				table.setValueAt(null, i, 0);
				table.setValueAt("loaded", i, 2);
			}
		}
	}

	/**
	 * The add-missing-agents checkbox is read at click time, so each load uses the state current
	 * when its button is pressed.
	 */
	private class LoadAction implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			dataset.loadAttributes(getSelectedAttributes(),
					addMissingAgentsCheckbox.isSelected());
		}
	}
}

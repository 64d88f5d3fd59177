/*
 * Keeps a working map of data sources keyed by uuid and shows it row by row in a table; an edited
 * row is resolved by its position in that map. Adding, renaming and deleting change only the map,
 * and a rename stores a copy under the same uuid. reloadDataSettings fills the map from the layer
 * and applyDataSettings pushes the differences back, so edits made between the two stay local to
 * the panel.
 */
package com.welrania.via.extensions.aggregator.common.datasettings;

import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.via.data.AttributedDataProvider;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.utils.swing.JIconButton;
import com.welrania.via.gui.setupdialog.VariantsPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the data sources of an aggregator layer with their name, provider and method. Names can be
 * edited, sources added (counting the items of the first provider) and deleted; the edits are made
 * on copies and reach the layer in applyDataSettings.
 */
public abstract class AbstractAttributesTablePanel<D extends AbstractDataSettings<?>> extends VariantsPanel {
	private static final long serialVersionUID = 1L;

	protected final AbstractAggregatorLayer<D> layer;
	/**
	 * The LinkedHashMap keeps rows in the order sources were loaded or added; replacing a value
	 * under an existing uuid keeps its position, so a renamed source stays on its row.
	 */
	private final Map<UUID, D> settings = new LinkedHashMap<>();
	private final JTable table;

	protected AbstractAttributesTablePanel(AbstractAggregatorLayer<D> layer) {
		super("Data sources");
		this.layer = layer;
		JLabel label = new JLabel("Aggregated attributes:");
		JButton btnAdd = new JButton("Add data source");
		JScrollPane scrollPane = new JScrollPane();
		table = createTable();
		scrollPane.setViewportView(table);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(label)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
				.addComponent(btnAdd));
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addComponent(label)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(scrollPane, 100, 150, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnAdd));
		setLayout(groupLayout);

		btnAdd.addActionListener(e -> {
			D added = createDataSettings();
			// A null provider from createDataSettings means no provider is available, and then
			// nothing is added.
			if (added.provider == null) {
				JOptionPane.showMessageDialog(this, "There are no suitable data sources available.", "No Data Sources", JOptionPane.WARNING_MESSAGE);
				return;
			}
			settings.put(added.uuid, added);
			updateTable();
		});
	}

	/**
	 * A new COUNT data source with a fresh uuid on the first suitable provider (null provider if
	 * there is none).
	 */
	protected abstract D createDataSettings();

	protected abstract D copy(D dataSettings);

	/**
	 * Removes the attributes of a deleted data source from the layer.
	 */
	protected abstract void removeAggregatorAttribute(D dataSettings);

	/**
	 * Discards unapplied edits and copies the layer's data sources.
	 */
	public void reloadDataSettings() {
		// The layer's own objects are stored rather than copies; they are copied only when
		// renamed, so an untouched source stays identical for applyDataSettings.
		settings.clear();
		for (D d : layer.getDisplaySettingsData().getDataSettings()) {
			settings.put(d.uuid, d);
		}
		updateTable();
	}

	/**
	 * Removes deleted sources from the layer and adds or replaces the others; an unchanged source
	 * stays the same object, so the layer sees no change.
	 */
	public void applyDataSettings() {
		// Committing a pending cell edit first makes an unfinished rename reach the map before the
		// comparison.
		if (table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
		// A snapshot of the layer's list is taken before any removal; it later tells new or
		// renamed objects from unchanged ones.
		List<D> current = new ArrayList<>(layer.getDisplaySettingsData().getDataSettings());
		for (D d : current) {
			if (!settings.containsKey(d.uuid)) {
				layer.getDisplaySettingsData().dataSettings.remove(d);
				removeAggregatorAttribute(d);
			}
		}
		for (D d : settings.values()) {
			// New sources and renamed copies are not in the snapshot, and addOrUpdateDataSettings
			// then replaces them by uuid or appends them.
			if (!current.contains(d)) {
				layer.getDisplaySettingsData().addOrUpdateDataSettings(d);
			}
		}
	}

	/**
	 * Appends the first free number from 2 upward: if "Count" and "Count 2" are taken, base
	 * "Count" yields "Count 3".
	 */
	protected String newName(String base) {
		String name = base;
		for (int i = 2; nameExists(name); i++) {
			name = base + " " + i;
		}
		return name;
	}

	private boolean nameExists(String name) {
		return settings.values().stream().anyMatch(s -> name.equals(s.name));
	}

	private JTable createTable() {
		DefaultTableModel model = new DefaultTableModel(new Object[] {"Name", "Data source", "Method", ""}, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the name column and the delete-button column are editable; column 3 has to
				// be editable for JTable to pass clicks to its editor, the button.
				return column == 0 || column == 3;
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				super.setValueAt(value, row, column);
				if (column == 0) {
					// The edited row is found by position in the map's value order, which is the
					// order updateTable used to build the rows.
					D d = new ArrayList<>(settings.values()).get(row);
					// A null, empty or unchanged name leaves the map as it was.
					if (value != null && !value.toString().isEmpty() && !value.toString().equals(d.name)) {
						D renamed = copy(d);
						renamed.name = value.toString();
						settings.put(renamed.uuid, renamed);
					}
				}
			}
		};
		JTable t = new JTable(model);
		ButtonCellRenderer bcrDelete = new ButtonCellRenderer();
		t.getColumnModel().getColumn(3).setCellRenderer(bcrDelete);
		t.getColumnModel().getColumn(3).setCellEditor(bcrDelete);
		t.getColumnModel().getColumn(3).setPreferredWidth(30);
		t.getColumnModel().getColumn(3).setMaxWidth(30);
		t.setFillsViewportHeight(true);
		return t;
	}

	private void updateTable() {
		// An active edit is committed first so that it is written to the map before the rows are
		// rebuilt.
		if (table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		model.setRowCount(0);
		for (D d : settings.values()) {
			AttributedDataProvider provider = d.provider;
			JButton btnDelete = new JIconButton(DefaultViaIcons.X_16);
			btnDelete.setToolTipText("Delete this data source");
			// Each delete button removes its own source by uuid from the map only; the layer loses
			// that source on the next applyDataSettings.
			btnDelete.addActionListener(e -> {
				settings.remove(d.uuid);
				updateTable();
			});
			model.addRow(new Object[] {d.name, provider == null ? "" : provider.getName(), d.method, btnDelete});
		}
	}
}

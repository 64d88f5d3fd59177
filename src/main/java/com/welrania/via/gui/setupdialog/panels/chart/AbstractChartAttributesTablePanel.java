package com.welrania.via.gui.setupdialog.panels.chart;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ColorCellEditor;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.AttributesGroup.ChartAttributeData;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.utils.colors.ColorSerie;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractChartAttributesTablePanel<T extends AbstractLayer> extends VariantsPanel {

    private static final Logger log = LogManager.getLogger(AbstractChartAttributesTablePanel.class);

	private static final long serialVersionUID = 1L;

	// Color serie for computing new colors for attributes
	private final ColorSerie colorSerie = new ColorSerie();

	// The layer which owns this tab
	protected final T layer;

	// The table which lists the attributes to be displayed in a chart
	private final JTable attributeTable;

	// The same data structure holds the main data
	public final List<ChartAttributeData> attributeSettings = new ArrayList<>();

	/**
	 * Creates a new Chart Tab.
	 */
	public AbstractChartAttributesTablePanel(T layer) {
		super("Color");

		this.layer = layer;

		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(scrollPane, 20, 150, Short.MAX_VALUE))
		);

		attributeTable = createTable();
		attributeTable.setRowSelectionAllowed(true);
		attributeTable.setFillsViewportHeight(true);
		SwingUtils.makeRowsDraggable(attributeTable);
		CopyPasteEnabler.enable(attributeTable, true, false);
		scrollPane.setViewportView(attributeTable);
		setLayout(groupLayout);

		// Components
		setupComponents();
	}

	// *************************************************************************
	// Initialize and apply data settings
	// *************************************************************************

	// Loads all settings into the data structure from the chart color group
	private void reloadDataSettings() {
		// Discards any unsaved panel state and copies each entry from the group, so edits in the
		// panel never touch the group's own list until written back.
		attributeSettings.clear();
		getChartColorGroup().attributeSettings.stream()
			.forEach(attribute -> {
				attributeSettings.add(new ChartAttributeData(attribute));
			});
	}

	/**
	 * Writes the settings for this panel.
	 */
	public synchronized void applyDataSettings() {

		// If the table is being edited its cell, stop editing
		if (attributeTable.getCellEditor()!=null)
			attributeTable.getCellEditor().stopCellEditing();

		// Collect the current selection and colors from table
		final Map<String, List<ChartAttributeData>> map = attributeSettings.stream()
			.collect(Collectors.toMap(d -> d.name, d -> new ArrayList<>(Collections.singletonList(d)),
				(a, b) -> { a.addAll(b); return a; }));
		final List<ChartAttributeData> list = new ArrayList<>();
		// Row order after dragging becomes the new order of attributeSettings; rows whose name has
		// no setting are logged and dropped.
		for (int i = 0; i < attributeTable.getRowCount(); i++) {
			String name = String.valueOf(attributeTable.getValueAt(i, 1));
			List<ChartAttributeData> candidates = map.get(name);
			ChartAttributeData data = candidates == null || candidates.isEmpty() ? null : candidates.remove(0);
			if (data == null)
				log.warn("No ChartAttributeData for attribute " + name + " were found!");
			else {
				// Column 0 is declared Boolean, so the cast holds as long as only the checkbox
				// editor writes that column.
				data.isSelected = (boolean) attributeTable.getValueAt(i, 0);
				data.color = ColorUtils.color2int((Color) attributeTable.getValueAt(i, 2));
				list.add(data);
			}
		}
		attributeSettings.clear();
		attributeSettings.addAll(list);
	}

	// *************************************************************************
	// Updating of attributes
	// *************************************************************************

	public synchronized void checkForAttributeUpdates() {

		// Add new attributes with default settings.
		// Remove attributes which no longer exist.
		// Existing attributes are not touched, i.e., their settings are retained.
		addNewAttributes();
		final Set<String> currentAttributes = fetchCurrentAttributes();
		// Removal is matched by uuid, while applyDataSettings matches by name;
		// fetchCurrentAttributes must return uuids.
		List<ChartAttributeData> settingsToRemove = attributeSettings.stream()
			.filter(s -> !currentAttributes.contains(s.uuid))
			.collect(Collectors.toList());
		// Collected first and removed afterwards, so attributeSettings is not modified while its
		// own stream is running.
		settingsToRemove.stream()
			.forEach(s -> attributeSettings.remove(s));

		// Update the table
		buildTable();
	}

	/**
	 * Expected to append a ChartAttributeData for each attribute not yet in attributeSettings,
	 * typically colored with getNewColor().
	 */
	protected abstract void addNewAttributes();
	protected abstract Set<String> fetchCurrentAttributes();
	protected abstract AttributesGroup getChartColorGroup();

	/**
	 * Each call advances the shared colorSerie, so consecutive new attributes get different
	 * colors.
	 */
	protected int getNewColor() {
		return ColorUtils.color2int(colorSerie.nextColor());
	}


	// *************************************************************************
	// Table rendering
	// *************************************************************************

	// Setup of GUI components
	private void setupComponents() {
		// Must run after attributeTable is assigned, since checkForAttributeUpdates ends in
		// buildTable on that table.
		reloadDataSettings();
		checkForAttributeUpdates();
	}

	// Creates (and configures) the table
	private JTable createTable() {
		DefaultTableModel tableModel = new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the checkbox and color columns are editable; the name in column 1 stays
				// fixed because it is the lookup key on apply.
				return column==0 || column==2;
			}

			@Override
			public Class<?> getColumnClass(int colIndex) {
				// Boolean makes JTable render and edit column 0 as a checkbox; other columns keep
				// the default Object class.
				if (colIndex==0) return Boolean.class;
				return super.getColumnClass(colIndex);
			}
		};
		tableModel.setRowCount(0);
		tableModel.setColumnCount(3);

		// Create new table instance
		JTablePlus table = new JTablePlus(tableModel).setSelectAllForEdit(true);
		SwingUtils.enableOutsideClickDeselection(table);

		table.getColumnModel().getColumn(0).setHeaderValue("");
		// Preferred and max width of 64 keep the checkbox column narrow while the name column
		// takes the remaining width.
		table.getColumnModel().getColumn(0).setPreferredWidth(64);
		table.getColumnModel().getColumn(0).setMaxWidth(64);
		table.getColumnModel().getColumn(1).setHeaderValue("Name");
		table.getColumnModel().getColumn(2).setHeaderValue("Color");		
		table.getColumnModel().getColumn(2).setCellRenderer(new ColorCellRenderer());
		table.getColumnModel().getColumn(2).setCellEditor(new ColorCellEditor(true));
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setMaxWidth(100);
		return table;
	}

	// Builds the table from the data structure
	private void buildTable() {
		DefaultTableModel tm = (DefaultTableModel) attributeTable.getModel();

		// If the table is being edited its cell, stop editing
		if (attributeTable.getCellEditor()!=null)
			attributeTable.getCellEditor().stopCellEditing();

		// Add all rows
		tm.setRowCount(0);
		attributeSettings.forEach(
			(chartAttribute) -> {
				tm.addRow(new Object[] { // Supply the data for the table
					chartAttribute.isSelected,
					chartAttribute.name,
					ColorUtils.int2color(chartAttribute.color)
				});
			}
		);

		// Repaint
		attributeTable.repaint();
	}
}

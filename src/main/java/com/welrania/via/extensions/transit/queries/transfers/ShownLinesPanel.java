/*
 * Swing panel where the user picks how incoming and outgoing transit lines are grouped, and edits
 * in a table which lines form which group, each group's color and whether it is active. The three
 * maps passed in are shared state. updateTableEntries turns them into rows, and every edit, drag
 * or rename is written back by updateGroupingMap, which clears and refills them from the rows. The
 * table lists ungrouped lines first, then each group header followed by its lines, and ends with a
 * sentinel row; rows dragged below that sentinel become a new group. After each change the shared
 * updater is called so dependents can recompute.
 */
package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.utils.data.Id;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.lists.NameListCellEditor;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.utils.swing.tables.ColorCellEditor;
import com.welrania.utils.swing.tables.ColorCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.lineattributes.DiscreteTransitLineAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.lineattributes.TransitLineAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.routeattributes.DiscreteTransitRouteAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.routeattributes.TransitRouteAttribute;
import com.welrania.via.utils.SingleThreadUpdater;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class ShownLinesPanel extends JPanel {
	private final SingleThreadUpdater updater;

	/**
	 * Line name to group name; a line in no group maps to its own name. The caller supplies it,
	 * and this panel clears and refills it.
	 */
	private final Map<String, String> groupingMap;
	/**
	 * Group name to color, keyed by the values of groupingMap.
	 */
	private final Map<String, Color> colors;
	/**
	 * Group name to the checkbox state shown in column 0.
	 */
	private final Map<String, Boolean> activeStates;
	private final CustomTableModel tableModel;
	private final JTable table;
	private final JLabel inGroupLabel;
	private final JLabel outGroupLabel;
	private final JComboBox<StopTransfersData.GroupProvider> inGroupChooser;
	private final JComboBox<StopTransfersData.GroupProvider> outGroupChooser;

	/**
	 * Sentinel row kept last and recognised by reference: rows above it are data, and rows dragged
	 * below it form a new group.
	 */
	private ShownLinesPanel.ListEntry newGroupEntry;

	/**
	 * Set while this panel writes to the model itself, so tableChanged neither propagates those
	 * writes nor rebuilds the shared maps from a half-built table.
	 */
	private boolean ignoreTableChanges = false;

	/**
	 * Counter for "New Group N" names; it only increases, so names made by this panel do not
	 * repeat.
	 */
	private int newGroupCount = 0;

	public ShownLinesPanel(
			TransitScheduleLayer scheduleLayer,
			SingleThreadUpdater updater,
			Map<String, String> groupingMap,
			Map<String, Color> colors,
			Map<String, Boolean> activeStates,
			Consumer<StopTransfersData.GroupProvider> inGroupProviderSetter,
			Consumer<StopTransfersData.GroupProvider> outGroupProviderSetter
	) {
		this.updater = updater;
		this.groupingMap = groupingMap;
		this.colors = colors;
		this.activeStates = activeStates;

		inGroupLabel = new JLabel("Group Attribute (Incoming)");
		outGroupLabel = new JLabel("Group Attribute (Outgoing)");
		inGroupChooser = new JComboBox<>();
		outGroupChooser = new JComboBox<>();
		JScrollPane scrollPane = new JScrollPane();
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(inGroupLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
										.addComponent(inGroupChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
										.addComponent(outGroupLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
										.addComponent(outGroupChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
										.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
						)
						.addContainerGap()
		);
		groupLayout.setVerticalGroup(
				groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(inGroupLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(inGroupChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(outGroupLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(outGroupChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE)
						.addContainerGap()
		);
		// Column 0 holds the active checkbox, column 1 the ListEntry, column 2 the color.
		tableModel = new CustomTableModel(0, 3) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// Names are editable only on rows flagged as groups, which includes the sentinel
				// row.
				if (column == 0 || column == 2) return true;
				Object value = tableModel.getValueAt(row, 1);
				return value instanceof ListEntry && ((ListEntry) value).isGroup;
			}
		}.columnClasses(new Class<?>[] { Boolean.class, ListEntry.class, Color.class });
		table = new JTable(tableModel);
		scrollPane.setViewportView(table);
		setLayout(groupLayout);

		setupComponents(inGroupProviderSetter, outGroupProviderSetter, scheduleLayer);
	}

	private void setupComponents(
			Consumer<StopTransfersData.GroupProvider> inGroupProvider,
			Consumer<StopTransfersData.GroupProvider> outGroupProvider,
			TransitScheduleLayer scheduleLayer
	) {
		inGroupChooser.setRenderer(new NameListCellRenderer(g -> ((CustomGroupProvider) g).name));
		inGroupChooser.addItem(CustomGroupProvider.withLineId("Transit Line Id"));
		inGroupChooser.addItem(CustomGroupProvider.withRouteId("Transit Route Id"));
		inGroupChooser.addItem(CustomGroupProvider.withLineAndRouteId("Line and Route Id"));
		// The listener is attached after the three fixed items, so filling the box does not call
		// the setter; a later selection passes the chosen provider to the caller and requests a
		// recompute.
		inGroupChooser.addActionListener(l -> {
			inGroupProvider.accept((StopTransfersData.GroupProvider) inGroupChooser.getSelectedItem());
			updater.callRunnable();
		});

		outGroupChooser.setRenderer(new NameListCellRenderer(g -> ((CustomGroupProvider) g).name));
		outGroupChooser.addItem(CustomGroupProvider.withLineId("Transit Line Id"));
		outGroupChooser.addItem(CustomGroupProvider.withRouteId("Transit Route Id"));
		outGroupChooser.addItem(CustomGroupProvider.withLineAndRouteId("Line and Route Id"));
		outGroupChooser.addActionListener(l -> {
			outGroupProvider.accept((StopTransfersData.GroupProvider) outGroupChooser.getSelectedItem());
			updater.callRunnable();
		});

		TransitSchedule schedule = scheduleLayer.getSchedule();

		// Only discrete attributes become grouping choices, and one provider instance is added to
		// both boxes.
		for (TransitLineAttribute attr : scheduleLayer.transitLineAttributes().getAttributes()) {
			if (attr instanceof DiscreteTransitLineAttribute) {
				StopTransfersData.GroupProvider groupProvider = CustomGroupProvider.withLineAttribute(schedule, (DiscreteTransitLineAttribute) attr);
				inGroupChooser.addItem(groupProvider);
				outGroupChooser.addItem(groupProvider);
			}
		}

		for (TransitRouteAttribute attr : scheduleLayer.transitRouteAttributes().getAttributes()) {
			if (attr instanceof DiscreteTransitRouteAttribute) {
				StopTransfersData.GroupProvider groupProvider = CustomGroupProvider.withRouteAttribute(schedule, (DiscreteTransitRouteAttribute) attr);
				inGroupChooser.addItem(groupProvider);
				outGroupChooser.addItem(groupProvider);
			}
		}

		// Dropping rows calls tableEntriesReordered, which may turn the sentinel into a new group.
		SwingUtils.makeRowsDraggable(table, this::tableEntriesReordered);
		table.setTableHeader(null);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setDefaultRenderer(ShownLinesPanel.ListEntry.class, new CustomListCellRenderer());
		// A rename changes the ListEntry in place, then rewrites the maps so the header's member
		// lines map to the new name.
		table.setDefaultEditor(ShownLinesPanel.ListEntry.class, new NameListCellEditor(
				(final ShownLinesPanel.ListEntry e) -> e.name,
				(name, entry) -> {
					entry.name = name;

					updateGroupingMap();
					updater.callRunnable();
				}));

		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem addNewGroupItem = new JMenuItem("Create new group with selection");
		addNewGroupItem.addActionListener(e -> createGroupFromRows(table.getSelectedRows()));
		popupMenu.add(addNewGroupItem);
		SwingUtils.addPopup(table, popupMenu);

		TableColumn col0 = table.getColumnModel().getColumn(0);
		col0.setWidth(50);
		col0.setMaxWidth(50);
		TableColumn col2 = table.getColumnModel().getColumn(2);
		col2.setCellRenderer(new ColorCellRenderer());
		ColorCellEditor editor = new ColorCellEditor(true);
		col2.setCellEditor(editor);
		col2.setMaxWidth(50);

		tableModel.addTableModelListener(e -> tableChanged(e));

		// Must exist before updateTableEntries, which appends it as the last row.
		newGroupEntry = new ListEntry(true, "Drag below for new group");

		updateTableEntries();
	}

	void updateTableEntries() {
		// The whole rebuild runs with the flag set, so none of these row writes are copied back
		// into the maps.
		ignoreTableChanges = true;
		tableModel.setRowCount(0);

		Map<String, List<String>> sortedGroups = new TreeMap<>();
		for (Map.Entry<String, String> e : this.groupingMap.entrySet()) {
			String lineName = e.getKey();
			String groupName = e.getValue();
			// The TreeMap orders groups by name; members keep the iteration order of groupingMap.
			List<String> list = sortedGroups.computeIfAbsent(groupName, key -> new ArrayList<>(1));
			list.add(lineName);
		}

		Set<String> ungroupedLines = new TreeSet<>();
		for (Map.Entry<String, String> e : this.groupingMap.entrySet()) {
			String lineName = e.getKey();
			String groupName = e.getValue();
			List<String> list = sortedGroups.get(groupName);
			// A line counts as ungrouped only if it is alone in a group named after itself; a
			// single line in a differently named group still gets a header.
			if (list.size() == 1 && lineName.equals(groupName)) {
				ungroupedLines.add(lineName);
			}
		}

		// One palette color per group plus one for the sentinel. idx is shared by both loops and
		// rises once per group, so it ends at most at sortedGroups.size(). Stored colors win over
		// the palette. For {A->A, B->G, C->G}, A takes colors[0], G takes colors[1] and the
		// sentinel takes colors[2].
		Color[] colors = ColorUtils.createColors(sortedGroups.size() + 1);
		int idx = 0;
		for (Map.Entry<String, List<String>> e : sortedGroups.entrySet()) {
			String groupName = e.getKey();
			// Ungrouped lines come first and without a header, because updateGroupingMap assigns
			// every line below a header to that header's group.
			if (ungroupedLines.contains(groupName)) {
				Color color = this.colors.getOrDefault(groupName, colors[idx]);
				Boolean state = this.activeStates.getOrDefault(groupName, true);
				tableModel.addRow(new Object[] { state, new ListEntry(false, groupName), color });
				idx++;
			}
		}

		// Grouped lines, each listed below its group header
		for (Map.Entry<String, List<String>> e : sortedGroups.entrySet()) {
			String groupName = e.getKey();
			if (!ungroupedLines.contains(groupName)) {
				Color color = this.colors.getOrDefault(groupName, colors[idx]);
				Boolean state = this.activeStates.getOrDefault(groupName, true);
				List<String> list = e.getValue();
				tableModel.addRow(new Object[] { state, new ListEntry(true, groupName), color });
				for (String lineName : list) {
					// Members copy the group's state and color so their rows agree with the
					// header.
					tableModel.addRow(new Object[] { state, new ShownLinesPanel.ListEntry(false, lineName), color });
				}
				idx++;
			}
		}

		tableModel.addRow(new Object[] { true, newGroupEntry, colors[idx] });

		ignoreTableChanges = false;
	}

	private void tableChanged(TableModelEvent e) {
		// Keeps each group's rows uniform: a checkbox or color edit on any row is copied to its
		// header and to every row down to the next group row, then the maps are rewritten.
		if (this.ignoreTableChanges) return;

		if (e.getColumn() == 0 || e.getColumn() == 2) {
			// Prevents the writes below from re-entering this method once per cell.
			ignoreTableChanges = true;

			// The active state or color changed; find the enclosing group
			// and propagate it to its members
			int row = e.getFirstRow();
			// Example: with rows A, G header, B, C, sentinel, unchecking C (row 3) walks up to G
			// at row 1 and sets rows 1 to 3; the sentinel at row 4 stops the loop. Editing A finds
			// no header above, so only A changes.
			Boolean activeState = (Boolean) tableModel.getValueAt(row, 0);
			Color color = (Color) tableModel.getValueAt(row, 2);
			boolean isGroup = false;
			for (int r = row; r >= 0; r--) {
				ListEntry entry = (ListEntry) tableModel.getValueAt(r, 1);
				if (entry.isGroup) {
					isGroup = true;
					row = r;
					break;
				}
			}

			if (isGroup) {
				tableModel.setValueAt(activeState, row, 0);
				tableModel.setValueAt(color, row, 2);
				// Propagate changes to all child elements until hitting the next group
				for (int r = row + 1; r < tableModel.getRowCount(); r++) {
					ListEntry entry = (ListEntry) tableModel.getValueAt(r, 1);
					if (entry.isGroup) {
						break;
					}
					tableModel.setValueAt(activeState, r, 0);
					tableModel.setValueAt(color, r, 2);
				}
			}

			ignoreTableChanges = false;
		}

		// Also runs for changes in other columns, such as name edits and inserted rows.
		updateGroupingMap();
	}

	/**
	 * Called after rows were dragged. Rows below the sentinel take its color and state, and if any
	 * exist, the sentinel row becomes a header "New Group N" and a fresh sentinel is appended.
	 */
	private void tableEntriesReordered(int[] rows, int toIndex, JTable table) {
		// Check if we need to create a new group entry
		int newGroupIndex = -1;
		final int rowCount = table.getRowCount();
		Color newGroupColor = null;
		Boolean newGroupState = true;
		for (int row = 0; row < rowCount; row++) {
			ListEntry entry = (ListEntry) table.getValueAt(row, 1);
			if (entry == newGroupEntry) {
				newGroupIndex = row;
				newGroupColor = (Color) table.getValueAt(row, 2);
				newGroupState = (Boolean) table.getValueAt(row, 0);
			}
			else if (newGroupColor != null) {
				// Rows below the new group entry take over its color and state
				table.setValueAt(newGroupColor, row, 2);
				table.setValueAt(newGroupState, row, 0);
			}
		}

		// Example: sentinel at row 4 with one line dragged under it (6 rows). Row 4 becomes "New
		// Group 1", row 5 keeps the line in the sentinel's color, and the new sentinel at row 6
		// gets createColors(5)[4].
		if (newGroupIndex < rowCount - 1) {
			// Replace new group entry with new group
			this.newGroupCount++;

			ListEntry newGroup = new ListEntry(true, "New Group " + this.newGroupCount);
			// Replaced in place so row order is kept; newGroupEntry still points to the old
			// sentinel object, which is reused for the appended row.
			this.table.setValueAt(newGroup, newGroupIndex, 1);

			// Add a new entry for the next group after that
			tableModel.addRow(new Object[]{
					true,
					newGroupEntry,
					ColorUtils.createColors(newGroupIndex + 1)[newGroupIndex]
			});
		}

		// The dragged lines now sit between the new header and the sentinel, so the maps list them
		// under the new group.
		updateGroupingMap();
	}

	/**
	 * Works on the maps, not the rows. Selected line rows move to a new group and header rows are
	 * skipped. The table shows this only after updateTableEntries runs again, and since no color
	 * is stored, the palette decides it then.
	 */
	private void createGroupFromRows(int[] rows) {
		this.newGroupCount++;
		String newGroupName = "New Group " + this.newGroupCount;
		this.activeStates.put(newGroupName, true);
		for (int row : rows) {
			ListEntry entry = (ListEntry) table.getValueAt(row, 1);
			if (!entry.isGroup) {
				this.groupingMap.put(entry.name, newGroupName);
			}
		}

		updater.callRunnable();
	}

	/**
	 * Updates the actual grouping map from the table data.
	 */
	private void updateGroupingMap() {
		final int rowCount = table.getRowCount();
		// All three maps are rebuilt from scratch, so a header with no line rows drops out of
		// them.
		groupingMap.clear();
		colors.clear();
		activeStates.clear();

		Boolean lastState = null;
		String lastGroupName = null;
		Color lastColor = null;
		// Rows are read top to bottom up to the sentinel; rows below it are ignored. Lines before
		// the first header map to themselves with their own color and state, and later lines take
		// those of the last header above. Example: A, G header (red, unchecked), B, C gives A->A,
		// B->G, C->G, with colors G red and activeStates G false.
		for (int row = 0; row < rowCount; row++) {
			ListEntry entry = (ListEntry) table.getValueAt(row, 1);
			if (entry == newGroupEntry) {
				break;
			}
			if (entry.isGroup) {
				lastState = (Boolean) table.getValueAt(row, 0);
				lastGroupName = entry.name;
				lastColor = (Color) table.getValueAt(row, 2);
			}
			else {
				String groupName = lastGroupName == null ? entry.name : lastGroupName;
				Color color = lastColor == null ? (Color) table.getValueAt(row, 2) : lastColor;
				Boolean state = lastState == null ? (Boolean) table.getValueAt(row, 0) : lastState;
				groupingMap.put(entry.name, groupName);
				colors.put(groupName, color);
				activeStates.put(groupName, state);
			}
		}

		updater.callRunnable();
	}

	/**
	 * Value of column 1 for line rows, group headers and the sentinel alike, told apart by isGroup
	 * and, for the sentinel, by reference.
	 */
	private static class ListEntry {
		final boolean isGroup;
		String name;

		ListEntry(boolean isGroup, String name) {
			this.isGroup = isGroup;
			this.name = name;
		}
	}

	/**
	 * Shows the entry's name; group rows are gray with white text even when selected.
	 */
	private static class CustomListCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
		) {
			if (value instanceof ListEntry) {
				ListEntry entry = (ListEntry) value;
				Component component = super.getTableCellRendererComponent(table, entry.name, isSelected, hasFocus, row, column);
				if (entry.isGroup) {
					component.setBackground(Color.GRAY);
					component.setForeground(Color.WHITE);
				}
				else {
					// Set on every call: the renderer is one component reused for each cell, so a
					// header's gray would otherwise carry over to later rows.
					component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
					component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
				}
				return component;
			}
			else {
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		}
	}

	/**
	 * Maps a line id and route id to a group key, using the line id, the route id, both joined, or
	 * the value of one discrete line or route attribute. name is the label the combo boxes render.
	 */
	private static class CustomGroupProvider implements StopTransfersData.GroupProvider {
		private String name;
		private boolean useLineId = false;
		private boolean useRouteId = false;
		private boolean useCombinedId = false;
		private DiscreteTransitLineAttribute lineAttribute;
		private DiscreteTransitRouteAttribute routeAttribute;
		private TransitSchedule schedule;

		private CustomGroupProvider(String name) {
			this.name = name;
		}

		public static CustomGroupProvider withLineId(String name) {
			CustomGroupProvider gp = new CustomGroupProvider(name);
			gp.useLineId = true;
			return gp;
		}

		public static CustomGroupProvider withRouteId(String name) {
			CustomGroupProvider gp = new CustomGroupProvider(name);
			gp.useRouteId = true;
			return gp;
		}

		public static CustomGroupProvider withLineAndRouteId(String name) {
			CustomGroupProvider gp = new CustomGroupProvider(name);
			gp.useCombinedId = true;
			return gp;
		}

		public static StopTransfersData.GroupProvider withLineAttribute(TransitSchedule schedule, DiscreteTransitLineAttribute attr) {
			CustomGroupProvider gp = new CustomGroupProvider("Line: " + attr.getName());
			gp.lineAttribute = attr;
			gp.schedule = schedule;
			return gp;
		}

		public static StopTransfersData.GroupProvider withRouteAttribute(TransitSchedule schedule, DiscreteTransitRouteAttribute attr) {
			CustomGroupProvider gp = new CustomGroupProvider("Route: " + attr.getName());
			gp.routeAttribute = attr;
			gp.schedule = schedule;
			return gp;
		}

		@Override
		public String getGroup(Id lineId, Id routeId) {
			// Flags are checked in this order; each id factory sets only one of them.
			if (useLineId) {
				return lineId.toString();
			}
			else if (useRouteId) {
				return routeId.toString();
			}
			else if (useCombinedId) {
				// If the ids print as L1 and R2, this gives "L1 - R2".
				return lineId.toString() + " - " + routeId.toString();
			}
			else {
				// Group by attribute value
				if (this.lineAttribute != null) {
					// The attribute value itself is the group key, so lines sharing a value fall
					// into one group.
					return this.lineAttribute.getValue(schedule.getTransitLine(lineId), 0.0F);
				}
				if (this.routeAttribute != null) {
					TransitLine line = schedule.getTransitLine(lineId);
					// A missing line yields a null route, and both are passed to the attribute as
					// they are.
					TransitRoute route = line == null ? null : line.getRoute(routeId);
					return this.routeAttribute.getValue(line, route, 0.0F);
				}
			}

			return "";
		}
	}
}

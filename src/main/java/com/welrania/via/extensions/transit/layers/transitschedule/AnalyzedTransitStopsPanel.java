/*
 * Shows the analyzed transit stops of a TransitRouteAnalysisData in a table, either one row per
 * analyzed stop or one row per stop area when displaySettingsData.useStopAreas is set. fillTable
 * rebuilds all rows from the data, and model listeners write checkbox changes and row reordering
 * back into data.analyzedTransitStops. Row positions stand in for list positions, so table order
 * and data order must match. Remove buttons edit the data directly, and the update callback, along
 * with the panel's own update method, refreshes the display.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData.AnalyzedTransitStop;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.extensions.transit.queries.TransitStopObject;
import com.welrania.via.extensions.transit.queries.TransitStopsObject;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

public class AnalyzedTransitStopsPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private final TransitScheduleLayer layer;
    private final AbstractDisplaySettingsData displaySettingsData;
    private final TransitRouteAnalysisData data;
    /**
     * Callback run after the data has been changed from this panel (reorder or remove); the panel
     * does not refill itself from these handlers.
     */
    private final Runnable update;

    private JTable table;

    /**
     * Create the panel.
     */
    public AnalyzedTransitStopsPanel(TransitScheduleLayer layer, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data, Runnable update) {
        this.layer = layer;
        this.displaySettingsData = displaySettingsData;
        this.data = data;
        this.update = update;

        JScrollPane scrollPane = new JScrollPane();
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 1128, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 751, Short.MAX_VALUE)
        );

        // The table must exist before update() because fillTable reads the field.
        table = createTable();
        update();

        scrollPane.setViewportView(table);
        setLayout(groupLayout);
    }

    private JTable createTable() {
        DefaultTableModel tableModel = new DefaultTableModel() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // Columns 3 and 4 must be editable so the button editor installed on them receives
                // clicks; column 0 is the selection checkbox.
                return column == 0 || column == 3 || column == 4;
            }

            @Override
            public Class<?> getColumnClass(int column) {
                if (column == 0) {
                    // A Boolean column class makes JTable render and edit column 0 as a checkbox.
                    return Boolean.class;
                } else if (column == 3) {
                    return JButton.class;
                } else if (column == 4) {
                    return JButton.class;
                }
                return super.getColumnClass(column);
            }
        };

        tableModel.setRowCount(0);
        // Columns: 0 selected, 1 name, 2 route count, 3 remove button, 4 query button, 5 hidden
        // backing object (one AnalyzedTransitStop, or a List of them in stop-area mode).
        tableModel.setColumnCount(6);

        JTablePlus table = new JTablePlus(tableModel).setSelectAllForEdit(true);
        SwingUtils.enableOutsideClickDeselection(table);
        SwingUtils.makeRowsDraggable(table);

        table.setRowHeight(25);

        ButtonCellRenderer btnRenderer = new ButtonCellRenderer();
        table.getColumnModel().getColumn(3).setCellEditor(btnRenderer);
        table.getColumnModel().getColumn(3).setCellRenderer(btnRenderer);
        table.getColumnModel().getColumn(4).setCellEditor(btnRenderer);
        table.getColumnModel().getColumn(4).setCellRenderer(btnRenderer);

        {
            table.getColumnModel().getColumn(0).setHeaderValue("");
            table.getColumnModel().getColumn(0).setPreferredWidth(35);
            table.getColumnModel().getColumn(0).setMaxWidth(35);

            table.getColumnModel().getColumn(1).setHeaderValue("Stop Name");
            table.getColumnModel().getColumn(1).setPreferredWidth(150);

            table.getColumnModel().getColumn(2).setHeaderValue("# Routes");
            table.getColumnModel().getColumn(2).setPreferredWidth(75);
            table.getColumnModel().getColumn(2).setMaxWidth(75);

            table.getColumnModel().getColumn(3).setHeaderValue("");
            table.getColumnModel().getColumn(3).setPreferredWidth(35);
            table.getColumnModel().getColumn(3).setMaxWidth(35);

            table.getColumnModel().getColumn(4).setHeaderValue("");
            table.getColumnModel().getColumn(4).setPreferredWidth(35);
            table.getColumnModel().getColumn(4).setMaxWidth(35);

            // Column 5 is squeezed to zero width so it stays in the model, where the listeners
            // read it, without being visible.
            table.getColumnModel().getColumn(5).setHeaderValue("");
            table.getColumnModel().getColumn(5).setMinWidth(0);
            table.getColumnModel().getColumn(5).setMaxWidth(0);
            table.getColumnModel().getColumn(5).setWidth(0);
        }

        if (displaySettingsData.useStopAreas) {
            // Row i is matched to stopAreas.get(i), so getStopAreas must return areas in the same
            // order fillTable used to build the rows.
            tableModel.addTableModelListener(e -> {
                List<StopArea> stopAreas = TransitRouteAnalysisDataUtils.getStopAreas(data, displaySettingsData.getStopAreaProvider());
                // IS SELECT TABLE MODEL EVENT
                if (e.getColumn() == 0 && e.getFirstRow() == e.getLastRow() && stopAreas.size() > 0) {
                    // The cast holds because fillTable always puts a Boolean in column 0.
                    boolean newValue = (boolean) tableModel.getValueAt(e.getFirstRow(), e.getColumn());

                    // Get the stops of the stop area shown in the changed row.
                    Set<TransitStopFacility> stopAreaFacilities = new HashSet<>(stopAreas.get(e.getFirstRow()).getStops());

                    // Find the first analyzedTransitStop that contains it. If it exists, it means that there should be at leat one to be updated.
                    data.analyzedTransitStops.stream() // Go through the analyzedTransitStops
                            .filter(s -> stopAreaFacilities.contains(s.transitStopFacility)) // Filter the containing ones.
                            .findFirst().ifPresent(analyzedTransitStop -> { // Then if present
                                // fillTable gives every analyzed stop in an area the same
                                // selection state, so the first match stands for all of them; only
                                // when it differs are all stops of the area set to the new value.
                                if (analyzedTransitStop.isSelected != newValue) { // and if not equal to newValue
                                    data.analyzedTransitStops.stream()
                                            .filter(s -> stopAreaFacilities.contains(s.transitStopFacility)) // Get all that is in the stopAreaFacilities
                                            .forEach(a -> a.isSelected = newValue); // And change the value
                                }
                            });
                }
            });
        } else {
            tableModel.addTableModelListener(e -> {
                // IS SELECT TABLE MODEL EVENT
                if (e.getColumn() == 0 && e.getFirstRow() == e.getLastRow()) {
                    boolean newValue = (boolean) tableModel.getValueAt(e.getFirstRow(), e.getColumn());
                    // Row index equals list index here, which holds only while rows were added in
                    // data.analyzedTransitStops order.
                    AnalyzedTransitStop analyzedTransitStop = data.analyzedTransitStops.get(e.getFirstRow());
                    if (analyzedTransitStop.isSelected != newValue) {
                        analyzedTransitStop.isSelected = newValue;
                    }
                }
            });
        }

        tableModel.addTableModelListener(e -> {
            // A multi-row UPDATE over all columns is taken as a reordering: the data list is
            // rebuilt in current row order from the hidden column 5. setRowCount(0) and addRow
            // fire DELETE and INSERT events, so refilling does not trigger this.
            if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == TableModelEvent.ALL_COLUMNS && e.getFirstRow() != e.getLastRow()) {
                if (displaySettingsData.useStopAreas) {
                    // In stop-area mode each row holds a list, so the lists are flattened; stops
                    // of one area stay together, in row order.
                    data.analyzedTransitStops = tableModel.getDataVector().stream().map(v -> (Collection<AnalyzedTransitStop>) v.get(5)).flatMap(Collection::stream).collect(Collectors.toList());
                } else {
                    data.analyzedTransitStops = tableModel.getDataVector().stream().map(v -> (AnalyzedTransitStop) v.get(5)).collect(Collectors.toList());
                }

                update.run();
            }
        });
        return table;
    }

    private void fillTable() {
        DefaultTableModel tm = (DefaultTableModel) table.getModel();
        // Ends any open edit first so a pending checkbox or button edit does not act on rows about
        // to be cleared.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }

        tm.setRowCount(0);

        if (displaySettingsData.useStopAreas) {
            // Facilities visited by at least one selected analyzed route.
            Set<TransitStopFacility> analyzedTransitStopFacilities = data.analyzedTransitRoutes.stream().filter(s -> s.isSelected).map(s -> s.transitRoute).flatMap(r -> r.getStops().stream()).map(s -> s.getStopFacility()).collect(Collectors.toSet());

            TransitRouteAnalysisDataUtils.getStopAreas(data, displaySettingsData.getStopAreaProvider()).stream().forEach(sa -> {
                // Filter selected stop facilities
                Set<TransitStopFacility> selectedTransitStopFacilities = sa.getStops().stream().filter(analyzedTransitStopFacilities::contains).collect(Collectors.toCollection(LinkedHashSet::new));

                // Counts selected routes that stop at least once at any of those facilities. The
                // count is stored as text with a leading space, e.g. 3 routes gives " 3".
                String numRoutes = " " + data.analyzedTransitRoutes.stream().filter(r -> r.isSelected).filter(r -> r.transitRoute.getStops().stream()
                    .filter(rs -> selectedTransitStopFacilities.contains(rs.getStopFacility()))
                    .findFirst().isPresent()).count();

                // If the area contains any selected analyzed stop, the area is selected
                boolean isSelected = data.analyzedTransitStops.stream().filter(s -> s.isSelected).filter(s -> sa.getStops().contains(s.transitStopFacility)).findFirst().isPresent();
                // All analyzed stops belonging to this area take over the area's selection state
                List<AnalyzedTransitStop> analyzedTransitStopsBelongingToStopArea = data.analyzedTransitStops.stream().filter(s -> sa.getStops().contains(s.transitStopFacility)).collect(Collectors.toList());
                // Selection is unified across the area as a side effect on the data; for example,
                // if one of three stops in an area is selected, all three become selected.
                analyzedTransitStopsBelongingToStopArea.stream().forEach(s -> s.isSelected = isSelected);

                QueryObject stopObject = new TransitStopsObject(layer, selectedTransitStopFacilities);
                JButton removeButton = buildRemoveButton(selectedTransitStopFacilities);
                QueryButton queryButton = new QueryButton(layer.getModel().getQueryManager(), stopObject);
                // The area's stop list goes into the hidden column so reordering and selection can
                // map back to the data.
                tm.addRow(new Object[] { isSelected, TransitUtils.getStopAreaName(sa), numRoutes, removeButton, queryButton, analyzedTransitStopsBelongingToStopArea });
            });
        } else {
            // Counts how often each display name occurs, so getStopName can tell apart stops
            // sharing a name.
            Map<String, Long> stopNameOccurences = data.analyzedTransitStops.stream().map(s -> TransitUtils.getStopName(s.transitStopFacility)).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            data.analyzedTransitStops.stream().forEach(s -> {
                // Unlike stop-area mode, this counts every analyzed route serving the stop by id,
                // selected or not.
                long numRoutes = data.analyzedTransitRoutes.stream().filter(r -> r.transitRoute.getStops().stream()
                        .filter(rs -> rs.getStopFacility().getId().equals(s.transitStopFacility.getId()))
                        .findFirst().isPresent()).count();

                // Collects each visit of this stop by selected routes; a route passing it twice
                // contributes two entries.
                List<TransitStopFacility> list = data.analyzedTransitRoutes.stream().filter(a -> a.isSelected).map(a -> a.transitRoute).flatMap(l -> l.getStops().stream()).map(st -> st.getStopFacility())
                        .filter(st -> s.transitStopFacility.getId().equals(st.getId())).collect(Collectors.toList());

                // More than one visit gets a multi-stop query object over those entries; otherwise
                // a single-stop query is used.
                QueryObject stopObject = list.size() > 1 ? new TransitStopsObject(layer, list) : new TransitStopObject(layer, s.transitStopFacility);
                JButton removeButton = buildRemoveButton(s.transitStopFacility);
                QueryButton queryButton = new QueryButton(layer.getModel().getQueryManager(), stopObject);
                tm.addRow(new Object[] { s.isSelected, getStopName(s.transitStopFacility, stopNameOccurences), numRoutes, removeButton, queryButton, s });
            });
        }

        table.repaint();
    }

    private static String getStopName(TransitStopFacility transitStopFacility, Map<String, Long> stopNameOccurences) {
        String name = TransitUtils.getStopName(transitStopFacility);
        // Names seen once, or missing from the map, are left as they are; a name shared by two
        // stops becomes e.g. "Main St (id)" for each.
        if (stopNameOccurences.getOrDefault(name, 1L) > 1) {
            name += " (" + transitStopFacility.getId().toString() + ")";
        }
        return name;
    }

    private JButton buildRemoveButton(TransitStopFacility stopFacility) {
        JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
        removeButton.addActionListener(e -> {
            // A fresh probe stop is built and removed by equality, so this only works if
            // AnalyzedTransitStop equality matches it against the stored entry; List.remove drops
            // the first equal element only.
            AnalyzedTransitStop analyzedTransitStop = new AnalyzedTransitStop();
            analyzedTransitStop.isSelected = true;
            analyzedTransitStop.transitStopFacility = stopFacility;
            data.analyzedTransitStops.remove(analyzedTransitStop);
            update.run();
        });
        removeButton.setToolTipText("Remove from analyzed Stops");
        return removeButton;
    }

    private JButton buildRemoveButton(Collection<TransitStopFacility> stopFacilities) {
        JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
        removeButton.addActionListener(e -> {
            // Removes one probe per facility, then runs the callback once after all removals.
            stopFacilities.stream().forEach(stopFacility -> {
                AnalyzedTransitStop analyzedTransitStop = new AnalyzedTransitStop();
                analyzedTransitStop.isSelected = true;
                analyzedTransitStop.transitStopFacility = stopFacility;
                data.analyzedTransitStops.remove(analyzedTransitStop);
            });
            update.run();
        });
        removeButton.setToolTipText("Remove from analyzed Stops");
        return removeButton;
    }

    void update() {
        fillTable();
    }
}

/*
 * A Swing panel that lists the routes held in a shared TransitRouteAnalysisData as a six-column
 * table: a selection checkbox, line id, route id with its description, the route itself drawn by a
 * custom renderer, a remove button and a popup button. The constructor builds the table once and
 * fills it, and update() later rebuilds every row from data.analyzedTransitRoutes. Checkbox
 * toggles, removals and added stops change the shared data directly and then run the caller's
 * update callback. The table only re-reads the data when update() is called.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData.AnalyzedTransitRoute;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData.AnalyzedTransitStop;
import com.welrania.via.extensions.transit.utils.TransitRouteTableCellRenderer;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class AnalyzedTransitRoutesPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private final AbstractDisplaySettingsData displaySettingsData;

  private final TransitRouteAnalysisData data;

  /**
   * Caller-supplied callback, run after each change this panel makes to the shared data.
   */
  private final Runnable update;

  /**
   * Built once in the constructor; fillTable only replaces its rows, never the table or its model.
   */
  private JTable table;

  public AnalyzedTransitRoutesPanel(
      final AbstractDisplaySettingsData displaySettingsData,
      final TransitRouteAnalysisData data,
      final Runnable update) {
    this.displaySettingsData = displaySettingsData;
    this.data = data;
    this.update = update;

    final JScrollPane scrollPane = new JScrollPane();
    final GroupLayout groupLayout = new GroupLayout(this);
    groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 1128,
            Short.MAX_VALUE));
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 751,
            Short.MAX_VALUE));
    // Must be assigned before update() runs, because fillTable reads the table field.
    table = createTable();
    update();
    scrollPane.setViewportView(table);
    setLayout(groupLayout);
  }

  private JTable createTable() {

    final DefaultTableModel tableModel = new DefaultTableModel() {

      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable(final int row, final int column) {
        // The two button columns must be editable so that clicks reach the ButtonCellRenderer
        // installed as their editor; the text and route columns stay read-only.
        return column == 0 || column == 4 || column == 5;
      }

      @Override
      public Class<?> getColumnClass(final int column) {
        // Declaring Boolean makes JTable draw and edit column 0 as a checkbox.
        if (column == 0) {
          return Boolean.class;
        }
        if (column == 3) {
          return TransitRoute.class;
        }
        if (column == 4) {
          return JButton.class;
        }
        if (column == 5) {
          return JButton.class;
        }
        return super.getColumnClass(column);
      }
    };

    tableModel.setRowCount(0);
    tableModel.setColumnCount(6);

    final JTablePlus table = new JTablePlus(tableModel).setSelectAllForEdit(true);

    SwingUtils.enableOutsideClickDeselection(table);

    table.setRowHeight(37);

    final TransitRouteTableCellRenderer routeCellRenderer = new TransitRouteTableCellRenderer();
    table.getColumnModel().getColumn(3).setCellRenderer(routeCellRenderer);

    final ButtonCellRenderer btnRenderer = new ButtonCellRenderer();

    table.getColumnModel().getColumn(4).setCellEditor(btnRenderer);
    table.getColumnModel().getColumn(4).setCellRenderer(btnRenderer);

    table.getColumnModel().getColumn(5).setCellEditor(btnRenderer);
    table.getColumnModel().getColumn(5).setCellRenderer(btnRenderer);

    table.getColumnModel().getColumn(0).setHeaderValue("");
    table.getColumnModel().getColumn(0).setPreferredWidth(35);
    table.getColumnModel().getColumn(0).setMaxWidth(35);

    table.getColumnModel().getColumn(1).setHeaderValue("Transit Line");
    table.getColumnModel().getColumn(1).setPreferredWidth(125);

    table.getColumnModel().getColumn(2).setHeaderValue("Transit Route");
    table.getColumnModel().getColumn(2).setPreferredWidth(125);

    table.getColumnModel().getColumn(3).setHeaderValue("Details");
    table.getColumnModel().getColumn(3).setPreferredWidth(260);

    table.getColumnModel().getColumn(4).setHeaderValue("");
    table.getColumnModel().getColumn(4).setPreferredWidth(35);
    table.getColumnModel().getColumn(4).setMaxWidth(35);

    table.getColumnModel().getColumn(5).setHeaderValue("");
    table.getColumnModel().getColumn(5).setPreferredWidth(35);
    table.getColumnModel().getColumn(5).setMaxWidth(35);

    @SuppressWarnings({ "unchecked", "rawtypes" })
    final TableRowSorter<DefaultTableModel> sorter =
        new TableRowSorter<DefaultTableModel>(tableModel) {

          // Multi-column sorting: a newly clicked column becomes the primary key,
          // an already sorted column cycles ascending -> descending -> unsorted.
          @Override
          public void toggleSortOrder(final int column) {
            if (isSortable(column)) {
              // For a column that is already sorted, its order advances one step in place, and a
              // key that becomes UNSORTED is dropped. With keys [col1 ASC, col2 DESC], clicking
              // col2 leaves [col1 ASC], and clicking col1 gives [col1 DESC, col2 DESC].
              if (getSortKeys().stream().filter(sk -> sk.getColumn() == column).count() > 0) {
                setSortKeys(getSortKeys().stream().map(sk -> {
                  if (sk.getColumn() == column) {
                    return new SortKey(column, getNextSortOrder(sk.getSortOrder()));
                  }
                  return sk;
                }).filter(sk -> sk.getSortOrder() != SortOrder.UNSORTED)
                    .collect(Collectors.toList()));
              } else {

                // A newly sorted column goes in front as the primary ascending key. If that
                // exceeds getMaxSortKeys, the least significant key is dropped: with a limit of 3
                // and keys [1,2,3], clicking 0 gives [0,1,2].
                final List<SortKey> list = new ArrayList<>();
                list.add(new SortKey(column, SortOrder.ASCENDING));
                list.addAll(getSortKeys());

                if (list.size() > getMaxSortKeys()) {
                  list.remove(list.get(list.size() - 1));
                }

                setSortKeys(list);
              }
            }
          }

          private SortOrder getNextSortOrder(final SortOrder sortOrder) {
            switch (sortOrder) {
              case ASCENDING:
                return SortOrder.DESCENDING;
              case DESCENDING:
                return SortOrder.UNSORTED;
              case UNSORTED:
                return SortOrder.ASCENDING;
            }
            return SortOrder.UNSORTED;
          }
        };
    // toggleSortOrder checks isSortable first, so clicks on the button column headers leave the
    // sort keys unchanged.
    sorter.setSortable(4, false);
    sorter.setSortable(5, false);
    table.setRowSorter(sorter);

    final DefaultTableModel tm = (DefaultTableModel) table.getModel();
    // Only single-row updates to column 0, that is checkbox edits, are handled. Row inserts and
    // deletes from fillTable report all columns and are ignored. The event's row is a model index,
    // which the sorter never reorders, so it matches the position in data.analyzedTransitRoutes,
    // since fillTable adds rows in list order.
    tm.addTableModelListener(e -> {
      if (e.getColumn() == 0 && e.getFirstRow() == e.getLastRow()) {
        final boolean newValue = (boolean) tm.getValueAt(e.getFirstRow(), e.getColumn());
        final AnalyzedTransitRoute analyzedTransitRoute = data.analyzedTransitRoutes.get(e.getFirstRow());

        // Skipping unchanged values keeps update from running when an edit commits the same value.
        if (analyzedTransitRoute.isSelected != newValue) {
          analyzedTransitRoute.isSelected = newValue;
          update.run();
        }
      }
    });

    return table;
  }

  private void fillTable() {
    final DefaultTableModel tm = (DefaultTableModel) table.getModel();

    // Commits any pending edit while its row index still refers to the route being edited. A
    // committed checkbox edit fires the listener above.
    if (table.getCellEditor() != null) {
      table.getCellEditor().stopCellEditing();
    }

    // Rows are rebuilt from scratch, so every row gets newly built buttons bound to its own line
    // and route.
    tm.setRowCount(0);

    data.analyzedTransitRoutes.stream()
        .forEach(analyzedRoute -> {

          final String lineName = analyzedRoute.transitLine.getId().toString();
          String routeName = analyzedRoute.transitRoute.getId().toString();

          // A route without a description shows just its id.
          if (analyzedRoute.transitRoute.getDescription() != null) {
            routeName += " " + analyzedRoute.transitRoute.getDescription();
          }

          final JButton removeButton =
              buildRemoveButton(analyzedRoute.transitLine, analyzedRoute.transitRoute);
          final JButton popupButton =
              buildPopupButton(analyzedRoute.transitLine, analyzedRoute.transitRoute);

          tm.addRow(
              new Object[] {
                analyzedRoute.isSelected, lineName, routeName, analyzedRoute.transitRoute,
                removeButton, popupButton
              });
      });

    table.repaint();
  }

  /**
   * List.remove matches by equals. The probe object therefore finds an entry only as far as
   * AnalyzedTransitRoute.equals compares line and route, and its isSelected keeps its default. The
   * callback runs whether or not anything was removed.
   */
  private JButton buildRemoveButton(final TransitLine line, final TransitRoute route) {

    final JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);

    removeButton.addActionListener(e -> {

      final AnalyzedTransitRoute analyzedTransitRoute = new AnalyzedTransitRoute();
      analyzedTransitRoute.transitLine = line;
      analyzedTransitRoute.transitRoute = route;
      data.analyzedTransitRoutes.remove(analyzedTransitRoute);

      update.run();
    });

    removeButton.setToolTipText("Remove from analyzed Routes");
    return removeButton;
  }

  private JButton buildPopupButton(final TransitLine line, final TransitRoute route) {
    final JButton addButton = new JIconButton(DefaultViaIcons.TRIANGLE_CIRCLE_DOWN_13);
    // The menu is built at click time from the current data, so it reflects stops added after the
    // table was filled.
    addButton.addActionListener(e -> {
      final JMenu menu = new JMenu();
      final Set<Id> analyzedTransitStopFacilities;
      // With stop areas enabled, each analyzed stop is widened to every facility in its area. A
      // route stop that shares an area with an analyzed stop then counts as covered.
      if (displaySettingsData.useStopAreas) {
        analyzedTransitStopFacilities =
            data.analyzedTransitStops.stream()
                .map(s -> displaySettingsData.getStopAreaProvider().getStopArea(s.transitStopFacility))
                .flatMap(a -> a.getStops().stream()).map(s -> s.getId())
                .collect(Collectors.toCollection(LinkedHashSet::new));
      } else {
        analyzedTransitStopFacilities = data.analyzedTransitStops.stream()
            .map(s -> s.transitStopFacility.getId())
            .collect(Collectors.toSet());
      }
      // Route stops not yet covered, kept in route order. A facility the route visits twice
      // appears once.
      final Set<TransitStopFacility> missingTransitStopFacilities =
          route.getStops().stream()
              .map(s -> s.getStopFacility())
              .filter(f -> !analyzedTransitStopFacilities.contains(f.getId()))
              .collect(Collectors.toCollection(LinkedHashSet::new));
      if (missingTransitStopFacilities.size() > 0) {
        final JMenuItem addAll = new JMenuItem("Add all missing stops");
        // Every missing stop is added as selected, and the callback runs once after all of them
        // are added rather than once per stop.
        addAll.addActionListener(a -> {
          missingTransitStopFacilities.stream().forEach(f -> {
            final AnalyzedTransitStop analyzedTransitStop = new AnalyzedTransitStop();
            analyzedTransitStop.isSelected = true;
            analyzedTransitStop.transitStopFacility = f;
            data.analyzedTransitStops.add(analyzedTransitStop);
          });
          update.run();
        });
        menu.add(addAll);
        menu.addSeparator();
        // One item per missing stop, labelled with TransitUtils.getStopName. Each item adds that
        // stop selected and runs the callback.
        missingTransitStopFacilities.stream().forEach(f -> {
          final JMenuItem addStop = new JMenuItem(TransitUtils.getStopName(f));
          addStop.addActionListener(a -> {
            final AnalyzedTransitStop analyzedTransitStop = new AnalyzedTransitStop();
            analyzedTransitStop.isSelected = true;
            analyzedTransitStop.transitStopFacility = f;
            data.analyzedTransitStops.add(analyzedTransitStop);
            update.run();
          });
          menu.add(addStop);
        });
      } else {
        menu.add("No further stops to analyze");
      }
      // The JMenu serves only as a holder for its popup menu, which is shown at an offset relative
      // to the button.
      menu.getPopupMenu().show(addButton, -1, 12);
    });
    addButton.setToolTipText("Add missing Stops");
    return addButton;
  }

  /**
   * Package-private refresh entry that rebuilds all rows from the shared data. The panel itself
   * only calls it from the constructor.
   */
  void update() {
    fillTable();
  }
}

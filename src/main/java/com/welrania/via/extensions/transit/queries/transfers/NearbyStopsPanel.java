/*
 * Lists transit stops in a two-column table of a checkbox and a stop, starting with the given
 * stops checked, and adds unchecked stops found around the checked ones. Each change to the table
 * model runs a listener. The listener rebuilds the shared selection list from the checked rows,
 * calls the updater, and then recomputes the nearby stops. That recomputation takes the centroid
 * of the checked stops and derives a radius from their spread. It then asks the layer for stops
 * within that radius and adds or removes rows so the table matches.
 */
package com.welrania.via.extensions.transit.queries.transfers;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.extensions.transit.TransitUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.utils.SingleThreadUpdater;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/** This panel shows the selected stops together with the stops located near them, each with a checkbox to select it. 

 */
class NearbyStopsPanel extends JPanel {

  private final TransitScheduleLayer layer;
  private final SingleThreadUpdater updater;

  /**
   * The same list object the caller passed in; it is cleared and refilled in place, so whoever
   * holds it sees each new selection.
   */
  private List<TransitStopFacility> selectedStops;
  /**
   * Holds every stop that currently has a row, kept in step with the table by updateNearbyStops,
   * so membership checks need no table scan.
   */
  private Set<TransitStopFacility> stopsInTable = new HashSet<>();
  
  private final CustomTableModel tableModel;
  private final JTable table;

  /** Creates new form NearbyStopsPanel */
  NearbyStopsPanel(SingleThreadUpdater updater, TransitScheduleLayer layer, List<TransitStopFacility> selectedStops) {
    this.updater = updater;
    this.layer = layer;
    this.selectedStops = selectedStops;

    JScrollPane scrollPane = new JScrollPane();

    GroupLayout layout = new GroupLayout(this);
    layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup().addContainerGap()
                            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE)
                            .addContainerGap()));
    layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup().addContainerGap()
                            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                            .addContainerGap()));
    // Column 0 holds Boolean checkbox states and is the only editable one; column 1 holds the
    // stop, drawn by StopCellRenderer through its column class.
    tableModel = new CustomTableModel(0, 2)
            .columnClasses(new Class<?>[] {Boolean.class, TransitStopFacility.class})
            .editableColumns(new boolean[] {true, false})
            .columnNames(new String[] {"", "Transit Stop"});
    table = new JTable(tableModel);
    scrollPane.setViewportView(table);

    setLayout(layout);
    
    setupComponents();
  }

  private void setupComponents() {
      table.setShowGrid(false);
      table.setShowVerticalLines(false);
      table.setShowHorizontalLines(false);
      table.getColumnModel().getColumn(0).setPreferredWidth(32);
      table.getColumnModel().getColumn(0).setMaxWidth(64);
      
      table.setDefaultRenderer(TransitStopFacility.class, new StopCellRenderer());
      
      // The initial stops go in checked before the listener is attached, so adding these rows does
      // not start the update cycle.
      for(TransitStopFacility stop : selectedStops) {
          tableModel.addRow(new Object[] {true, stop});
          stopsInTable.add(stop);
      }
      
      // The order matters: the selection list is rebuilt before the updater runs so it sees the
      // current checks, and the nearby search comes last.
      tableModel.addTableModelListener(new TableModelListener() {
        @Override
        public void tableChanged(TableModelEvent e) {
            updateSelectedStops();
            updater.callRunnable();
            updateNearbyStops();
        }
      });

      // Fills in the first batch of unchecked nearby stops around the initial selection.
      updateNearbyStops();
  }
  
  /**
   * Reads column 0 row by row and keeps the stop of each checked row, in table order.
   */
  private void updateSelectedStops() {
      selectedStops.clear();
      for(int row = 0, maxRowCount = tableModel.getRowCount();row < maxRowCount;row++) {
          Boolean selected = (Boolean) tableModel.getValueAt(row, 0);
          if(selected) {
              TransitStopFacility stop = (TransitStopFacility) tableModel.getValueAt(row, 1);
              selectedStops.add(stop);
          }
      }
      
  }
  
  private void updateNearbyStops() {
      double x = 0, y = 0;
      int count = 0;
      for(int row = 0, maxRowCount = tableModel.getRowCount();row < maxRowCount;row++) {
          Boolean selected = (Boolean) tableModel.getValueAt(row, 0);
          if(selected) {
              TransitStopFacility stop = (TransitStopFacility) tableModel.getValueAt(row, 1);
              x += stop.getCoord().getX();
              y += stop.getCoord().getY();
              count++;
          }
      }
      
      // With no checked rows count is 0, and 0/0 gives NaN, which the check below catches.
      x /= count;
      y /= count;

      if(Double.isNaN(x) || Double.isNaN(y)) {
          // we don't select any, so there are no "nearby" stops.
          return;
      }
      
      double squareDist = 10000; // minimum dist of 100 m
      for(int row = 0, maxRowCount = tableModel.getRowCount();row < maxRowCount;row++) {
          Boolean selected = (Boolean) tableModel.getValueAt(row, 0);
          if(selected) {
              TransitStopFacility stop = (TransitStopFacility) tableModel.getValueAt(row, 1);
              double x2 = stop.getCoord().getX();
              double y2 = stop.getCoord().getY();

              // The largest squared distance from the centroid is kept, but it never drops below
              // the floor set above.
              double squareDist2 = (x2-x)*(x2-x) + (y2-y)*(y2-y);
              if(squareDist2 > squareDist) {
                  squareDist = squareDist2;
              }
          }
      }
      // multiplying the squared distance by four doubles the search radius to get some leeway
      squareDist *= 4;
      
      // For example, checked stops at (0,0) and (400,0) give a centroid of (200,0) and a largest
      // squared distance of 40000. Times four that is 160000, so the radius is 400. A single
      // checked stop has distance 0, so the floor of 10000 times four gives a radius of 200.
      Collection<TransitStopFacility> nearby = layer.getNearestStops(x, y, Math.sqrt(squareDist));

      // remove first stops that exist in table, but are not nearby anymore
      List<TransitStopFacility> toRemove = new ArrayList<>();
      // Removals are collected first because changing the HashSet while iterating over it would
      // throw a ConcurrentModificationException.
      for(TransitStopFacility stop : stopsInTable) {
          if(!nearby.contains(stop)) {
              toRemove.add(stop);
          }
      }
      for(TransitStopFacility stop : toRemove) {
          stopsInTable.remove(stop);
          removeStopFromList(stop);
      }
      
      // then add stops that are nearby, but not yet in table
      for(TransitStopFacility stop : nearby) {
          // Newly found stops enter unchecked, so they show up as candidates without joining the
          // selection.
          if(!stopsInTable.contains(stop)) {
              stopsInTable.add(stop);
              tableModel.addRow(new Object[] {false, stop});
          }
      }
  }

  /**
   * Matches rows by identity (==), not equals, and removes only the first match; returning at once
   * also avoids reading past the reduced row count.
   */
  private void removeStopFromList(TransitStopFacility stop) {
      for(int row = 0, maxRowCount = tableModel.getRowCount();row < maxRowCount;row++) {
          TransitStopFacility tableStop = (TransitStopFacility) tableModel.getValueAt(row, 1);
          if(tableStop == stop) {
              tableModel.removeRow(row);
              return;
          }
      }
  }

  
  /**
   * Shows a stop as the text from TransitUtils.getStopAsString instead of its default string form;
   * any other value is passed through unchanged.
   */
  private static class StopCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if(value instanceof TransitStopFacility) {
            TransitStopFacility stop = (TransitStopFacility) value;
            return super.getTableCellRendererComponent(table, TransitUtils.getStopAsString(stop), isSelected, hasFocus, row, column);
        } else {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
  
  
  }
}

/*
 * Builds the detail panel for one ODZoneResult: a 5 by 3 summary table comparing incoming and
 * outgoing relations, plus a chart label and a table of chart attribute values when chart data
 * exists. The layout has two versions, chosen by whether the chart table has any rows. The summary
 * cells are filled after the layout is set, from values stored on result.data and from three
 * helpers. Each helper walks the OD data indices in a relation map and loads each entry into one
 * reused ODData buffer through result.attribute.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.charts.painters.ChartUtil;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

class ODResultPanel extends QueryResultSettingsPanel {
  private static final long serialVersionUID = 1L;
  private final JTable tableRelations;
  private final JTable tableChart;

  public ODResultPanel(ODZoneResult result) {

    ColorChooserMenu cm =
        new ColorChooserMenu(
            "Background", ColorChooserMenu.Default63ColorPalette.INSTANCE, false, false, true);
    cm.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            ColorChooserMenu m = (ColorChooserMenu) e.getSource();
            result.setColor(ColorUtils.color2int(m.getColor()));
          }
        });

    // Five rows by three columns, none editable. Column 0 holds the row labels, and rows 0 to 3
    // are filled at the end of the constructor.
    CustomTableModel model =
        new CustomTableModel(5, 3)
            .editableColumns(new boolean[] {false, false, false})
            .columnNames("", "Incoming", "Outgoing");
    tableRelations = new JTable(model);
    CopyPasteEnabler.enable(tableRelations, true, false);
    // Cell selection lets the user pick single cells for copying instead of whole rows.
    tableRelations.setCellSelectionEnabled(true);
    JLabel chartLabel = new JLabel("Chart");
    // Returns an empty 0 by 0 table when there are no chart attributes or charts are hidden. Its
    // row count then chooses the layout branch below.
    tableChart = getChartTable(result);
    tableChart.setCellSelectionEnabled(true);
    JScrollPane relationsScrollPane = new JScrollPane(tableRelations);
    JScrollPane tableChartScrollPane = new JScrollPane(tableChart);
    GroupLayout groupLayout = new GroupLayout(this);
    // With no chart rows, only the summary table is shown, at a fixed height of 125. Otherwise the
    // chart label and chart table are stacked below it, and the chart scroll pane is also 125
    // high.
    if (tableChart.getRowCount() == 0) {
      groupLayout.setHorizontalGroup(
          groupLayout
              .createParallelGroup(Alignment.LEADING)
              .addGroup(
                  groupLayout
                      .createSequentialGroup()
                      .addContainerGap()
                      .addComponent(relationsScrollPane, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                      .addContainerGap()));
      groupLayout.setVerticalGroup(
          groupLayout
              .createParallelGroup(Alignment.LEADING)
              .addGroup(
                  groupLayout
                      .createSequentialGroup()
                      .addContainerGap()
                      .addComponent(relationsScrollPane, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                      .addContainerGap()));
    } else {
      groupLayout.setHorizontalGroup(
          groupLayout
              .createParallelGroup(Alignment.LEADING)
              .addGroup(
                  Alignment.TRAILING,
                  groupLayout
                      .createSequentialGroup()
                      .addContainerGap()
                      .addGroup(
                          groupLayout
                              .createParallelGroup(Alignment.TRAILING)
                              .addComponent(tableChartScrollPane, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                              .addComponent(
                                  chartLabel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
                              .addComponent(
                                  relationsScrollPane,
                                  Alignment.LEADING,
                                  GroupLayout.DEFAULT_SIZE,
                                  100,
                                  Short.MAX_VALUE))
                      .addContainerGap()));
      groupLayout.setVerticalGroup(
          groupLayout
              .createParallelGroup(Alignment.LEADING)
              .addGroup(
                  groupLayout
                      .createSequentialGroup()
                      .addContainerGap()
                      .addComponent(relationsScrollPane, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                      .addPreferredGap(ComponentPlacement.RELATED)
                      .addComponent(chartLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                      .addComponent(tableChartScrollPane, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)));
    }
    this.setLayout(groupLayout);

    model.setValueAt("# Relations", 0, 0);
    // Row 0 shows the size of each map, which is one entry per partner zone key.
    model.setValueAt(result.data.incomingData.size(), 0, 1);
    model.setValueAt(result.data.outgoingData.size(), 0, 2);
    model.setValueAt("# Entries", 1, 0);
    // Row 1 sums the count field of every loaded OD entry. It shows 0 when the result has no
    // attribute or the map is empty.
    model.setValueAt(sumOfEntries(result.data.incomingData, result.attribute), 1, 1);
    model.setValueAt(sumOfEntries(result.data.outgoingData, result.attribute), 1, 2);
    model.setValueAt("# Value", 2, 0);
    // Row 2 shows the aggregate in and out values already stored on the zone data, not values
    // computed from the maps.
    model.setValueAt(DoubleUtils.format(result.data.inValue), 2, 1);
    model.setValueAt(DoubleUtils.format(result.data.outValue), 2, 2);
    model.setValueAt("Relations Range", 3, 0);
    // Row 3 is shown as min-max. If the map is empty or there is no attribute, both helpers return
    // their starting infinities, and the text is built from positive and negative infinity.
    model.setValueAt(
        DoubleUtils.format(getRelationMin(result.data.incomingData, result.attribute))
            + "-"
            + DoubleUtils.format(getRelationMax(result.data.incomingData, result.attribute)),
        3,
        1);
    model.setValueAt(
        DoubleUtils.format(getRelationMin(result.data.outgoingData, result.attribute))
            + "-"
            + DoubleUtils.format(getRelationMax(result.data.outgoingData, result.attribute)),
        3,
        2);
  }

  /**
   * Adds ODData.count over every OD data index held as a value in the map. The buffer is reused,
   * so each loadODData call overwrites the entry loaded before it.
   */
  private int sumOfEntries(
      Object2IntMap<AggregationZone> entries, ODAggregatorAttribute attribute) {
    int result = 0;
    if (attribute == null) return result;
    ODData odData = new ODData();
    IntCollection odDataIndices = entries.values();
    IntIterator odDataIndicesIter = odDataIndices.iterator();
    while (odDataIndicesIter.hasNext()) {
      int odDataIndex = odDataIndicesIter.nextInt();
      attribute.loadODData(odDataIndex, odData);
      result += odData.count;
    }
    return result;
  }

  /**
   * Starts from positive infinity so that any loaded value replaces it; for example, values 3, 7
   * and 1 give 1. Without entries or an attribute, positive infinity is returned.
   */
  private double getRelationMin(
      Object2IntMap<AggregationZone> entries, ODAggregatorAttribute attribute) {
    double result = Double.POSITIVE_INFINITY;
    if (attribute == null) return result;
    ODData odData = new ODData();
    IntCollection odDataIndices = entries.values();
    IntIterator odDataIndicesIter = odDataIndices.iterator();
    while (odDataIndicesIter.hasNext()) {
      int odDataIndex = odDataIndicesIter.nextInt();
      attribute.loadODData(odDataIndex, odData);
      double val = odData.value;
      if (val < result) result = val;
    }
    return result;
  }

  /**
   * Works like getRelationMin but starts from negative infinity and keeps larger values; values 3,
   * 7 and 1 give 7.
   */
  private double getRelationMax(
      Object2IntMap<AggregationZone> entries, ODAggregatorAttribute attribute) {
    double result = Double.NEGATIVE_INFINITY;
    if (attribute == null) return result;
    ODData odData = new ODData();
    IntCollection odDataIndices = entries.values();
    IntIterator odDataIndicesIter = odDataIndices.iterator();
    while (odDataIndicesIter.hasNext()) {
      int odDataIndex = odDataIndicesIter.nextInt();
      attribute.loadODData(odDataIndex, odData);
      double val = odData.value;
      if (val > result) result = val;
    }
    return result;
  }

  /**
   * Does the same name and value extraction as the quick-query tooltip, but reads
   * result.getChartAttributes() at the result's current time and returns a JTable.
   */
  private JTable getChartTable(ODZoneResult result) {
    float time = result.getCurrentTime();
    AggregationZone zone = result.zone;
    Attribute[] colorAttributes = result.getChartAttributes();
    // A table with zero rows makes the constructor pick the layout without a chart.
    if (colorAttributes.length == 0 || !result.layer.getDisplaySettingsData().showChart)
      return new JTable(0, 0);
    int length = colorAttributes.length;
    String[] names = new String[length];
    double[] values = new double[length];
    for (int i = 0; i < length; i++) {
      names[i] = colorAttributes[i].getName();
      // The cast requires every chart attribute to be a NumericAggregationZoneAttribute.
      double value = ((NumericAggregationZoneAttribute) colorAttributes[i]).getValue(zone, time);
      values[i] = value;
    }
    return ChartUtil.getJTable(names, values);
  }
}

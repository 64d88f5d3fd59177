/*
 * Supplies a data table, with no chart and no settings panel, listing the raw records that fall in
 * the result's zone for one named data source. The constructor finds the layer's data settings
 * whose name equals attributeName and fills rows from that source's provider. Points are placed by
 * their own position and relations by their origin. A record is kept only if the layer maps that
 * position to the same zone object as the result and the DataFilter built for currentTime accepts
 * it. The columns are X, Y, then the provider's attribute names in order, and the table stays
 * empty when no settings match.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.via.data.AttributedDataProvider;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.relations.RelationData;
import com.welrania.via.data.relations.RelationDataProvider;
import com.welrania.via.extensions.aggregator.odLayer.DataFilter;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODDataSettings;
import com.welrania.via.gui.ViaChartProvider;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.JFreeChart;

class ODZoneEntriesProvider implements ViaChartProvider {
  /**
   * Filled once in the constructor; getDataTable returns this same instance each time.
   */
  private final JTable table = new JTable();

  public ODZoneEntriesProvider(ODZoneResult result, String attributeName, double currentTime) {

    ODDataSettings dataSettings = null;
    // The first settings entry with a matching name is used, and later duplicates are ignored.
    for (ODDataSettings settings : result.layer.getDisplaySettingsData().getDataSettings()) {
      if (attributeName.equals(settings.name)) {
        dataSettings = settings;
        break;
      }
    }

    if (dataSettings == null) {
      return;
    }

    AttributedDataProvider provider = dataSettings.provider;
    String[] attrNames = provider.getAttributeNames();

    DefaultTableModel model = (DefaultTableModel) table.getModel();
    // The row count is cleared before the columns are sized. Two extra columns hold X and Y, so
    // attributes a and b give the four columns X, Y, a, b.
    model.setRowCount(0);
    model.setColumnCount(attrNames.length + 2);

    CopyPasteEnabler.enable(table, true, false);
    table.getColumnModel().getColumn(0).setHeaderValue("X");
    table.getColumnModel().getColumn(1).setHeaderValue("Y");
    for (int i = 0; i < attrNames.length; i++) {
      table.getColumnModel().getColumn(i + 2).setHeaderValue(attrNames[i]);
    }

    DataFilter filter = new DataFilter(dataSettings, result.layer.getModel(), currentTime);
    // A provider that is neither a point nor a relation provider gets headers but no rows.
    if (provider instanceof PointDataProvider) {
      for (DataPoint dp : ((PointDataProvider) provider).getDataPoints()) {
        // The check compares identity, so a point counts only if getZone returns the exact zone
        // object the result holds.
        if (result.layer.getZone(dp.getX(), dp.getY()) != result.zone || !filter.matches(dp))
          continue;
        Object[] row = new Object[attrNames.length + 2];
        row[0] = dp.getX();
        row[1] = dp.getY();
        for (int i = 0; i < attrNames.length; i++) {
          row[i + 2] = dp.getAttribute(i);
        }
        model.addRow(row);
      }
    } else if (provider instanceof RelationDataProvider) {
      for (RelationData rd : ((RelationDataProvider) provider).getRelations()) {
        // Relations are assigned by their origin point, so only relations that start in this zone
        // are listed, and their X and Y columns show that origin.
        if (result.layer.getZone(rd.getFromX(), rd.getFromY()) != result.zone
            || !filter.matches(rd)) continue;
        Object[] row = new Object[attrNames.length + 2];
        row[0] = rd.getFromX();
        row[1] = rd.getFromY();
        for (int i = 0; i < attrNames.length; i++) {
          row[i + 2] = rd.getAttribute(i);
        }
        model.addRow(row);
      }
    }
  }

  @Override
  public JTable getDataTable() {
    return table;
  }

  @Override
  public JPanel getSettingsPanel() {
    return null;
  }

  @Override
  public JFreeChart getChart() {
    return null;
  }
}

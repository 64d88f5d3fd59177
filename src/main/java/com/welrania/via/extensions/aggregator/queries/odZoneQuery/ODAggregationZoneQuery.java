/*
 * Answers map queries on the OD aggregator layer at a model position. A full query finds the zone
 * under the point, loads that zone's OD data for the attribute chosen in the shared Settings, and
 * wraps both in an ODZoneResult. A quick query builds a tooltip table of the selected chart
 * attributes' values at the current time instead, but only when the layer shows charts and the
 * point lies near the zone center. The settings panel, created on first request, and every result
 * share one Settings instance, so choices made in the panel affect later queries. Range queries
 * between two positions return null.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.charts.painters.ChartUtil;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.ODZoneData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;

public class ODAggregationZoneQuery implements QueryHandler {

  private final ViaModel model;
  private final ODAggregatorLayer layer;
  /**
   * Created on the first getSettingsPanel call and reused after that.
   */
  private SettingsPanel settingsPanel = null;

  /**
   * One instance per handler. It is passed to the settings panel and to every ODZoneResult, so
   * both read the same choices.
   */
  private final Settings settings = new Settings();

  public ODAggregationZoneQuery(ViaModel model, ODAggregatorLayer layer) {
    this.model = model;
    this.layer = layer;
  }

  @Override
  public String getName() {
    return "OD Aggregation Zone Details";
  }

  @Override
  public QueryResult doQuery(Position position) {
    AggregationZone zone = layer.getZone(position.modelX, position.modelY);
    // Returns null rather than an empty result when no zone lies under the point or no OD data is
    // available.
    if (zone == null) return null;
    ODZoneData data = getODZoneData(zone);
    if (data == null) return null;
    return new ODZoneResult(layer, zone, data, settings, model);
  }

  @Override
  public JComponent quickQuery(Position position) {
    if (!layer.getDisplaySettingsData().showChart) return null;
    float x = position.modelX;
    float y = position.modelY;
    AggregationZone zone = layer.getZone(x, y);
    if (zone == null) return null;

    double dx = zone.getCenterX() - x;
    double dy = zone.getCenterY() - y;
    double d = dx * dx + dy * dy;
    // scale aware maximum squared distance to the zone center
    double maxD = 8 * 8 / model.getView().getZoomLevel() / model.getView().getZoomLevel();
    // Compares squared distances, so no square root is needed. The allowed radius is 8 divided by
    // the zoom level; at zoom 2 the limit is 64/2/2 = 16, which means within 4 model units of the
    // center.
    if (d > maxD) return null;

    float time = model.timeModel().getCurrentTime();
    AttributesGroup colorGroup = layer.getDisplaySettingsData().chartColorGroup;
    // Indexes the layer's zone attributes by UUID, because the chart settings store only UUIDs.
    Map<String, Attribute> map =
        layer.getAggregationZoneAttributes().stream()
            .collect(Collectors.toMap(a -> a.getUUID(), a -> a));

    // Keeps the selected entries in settings order and drops any UUID that no longer matches an
    // attribute.
    Attribute[] colorAttributes =
        colorGroup.attributeSettings.stream()
            .filter(a -> a.isSelected)
            .map(a -> map.get(a.uuid))
            .filter(a -> a != null)
            .toArray(Attribute[]::new);
    int length = colorAttributes.length;
    String[] names = new String[length];
    double[] values = new double[length];
    for (int i = 0; i < length; i++) {
      names[i] = colorAttributes[i].getName();
      // The cast requires every selected chart attribute to be a NumericAggregationZoneAttribute.
      double value = ((NumericAggregationZoneAttribute) colorAttributes[i]).getValue(zone, time);
      values[i] = value;
    }
    JToolTip tip = new JToolTip();
    tip.setTipText(ChartUtil.getHtmlTable(names, values));
    return tip;
  }

  @Override
  public QueryResult doQuery(Position f, Position t) {
    return null;
  }

  @Override
  public JPanel getSettingsPanel() {
    if (settingsPanel == null) {
      settingsPanel = new SettingsPanel(layer, settings, model);
    }
    return settingsPanel;
  }

  private ODZoneData getODZoneData(AggregationZone zone) {
    // Null when no attribute is chosen in the settings, or when the chosen UUID no longer resolves
    // in the OD attributes manager.
    if (settings == null || settings.attributeId == null) return null;
    ODAggregatorAttribute attribute =
        layer.getODAttributesManager().getAttributeByUUID(settings.attributeId.toString());
    if (attribute != null) return attribute.getODZoneData(zone.getId());
    return null;
  }
}

/*
 * Answers a click on the zone aggregator layer: doQuery finds the zone under the model position
 * and wraps it in a ZoneResult. When displayed, the result outlines the zone. Its settings panel
 * is a read-only two-column table with each zone attribute's name and formatted value at the
 * model's current time. A click outside every zone gives no result. The two-position query, quick
 * query and settings panel return null.
 */
package com.welrania.via.extensions.aggregator.queries.zoneQuery;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.geotools.IdentityTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.aggregator.common.attributes.AggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.DiscreteAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.display.AggregatorQueryDisplayVisitor;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Query of the zone aggregator layer: a click on a zone lists the values of all zone attributes
 * of that zone and outlines it.
 */
public class AggregationZoneQuery implements QueryHandler {
	private final ViaModel model;
	private final AggregatorLayer layer;

	public AggregationZoneQuery(ViaModel model, AggregatorLayer layer) {
		this.model = model;
		this.layer = layer;
	}

	@Override
	public String getName() {
		return "Aggregation Zone Values";
	}

	@Override
	public QueryResult doQuery(Position position) {
		// The lookup uses model coordinates. A null zone means the position lies in no zone.
		AggregationZone zone = layer.getZone(position.modelX, position.modelY);
		return zone == null ? null : new ZoneResult(zone);
	}

	@Override
	public QueryResult doQuery(Position position, Position target) {
		return null;
	}

	@Override
	public JComponent quickQuery(Position position) {
		return null;
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	/**
	 * The attribute names and values of the zone, as text, at the current time.
	 */
	Object[][] getValues(AggregationZone zone) {
		// The time is read when the table is built, so the values reflect the model time at that
		// moment, not at the click.
		float time = model.timeModel().getCurrentTime();
		// One {name, text} row per zone attribute, in the order the layer lists them.
		return layer.getAggregationZoneAttributes().stream().map(a -> new Object[] {a.getName(), format(a, zone, time)}).toArray(Object[][]::new);
	}

	/**
	 * Numeric values pass through DoubleUtils.format and discrete values are shown as returned. An
	 * attribute of any other type yields an empty string instead of failing.
	 */
	private static String format(AggregationZoneAttribute attribute, AggregationZone zone, float time) {
		if (attribute instanceof NumericAggregationZoneAttribute) {
			return DoubleUtils.format(((NumericAggregationZoneAttribute) attribute).getValue(zone, time));
		}
		if (attribute instanceof DiscreteAggregationZoneAttribute) {
			return ((DiscreteAggregationZoneAttribute) attribute).getValue(zone, time);
		}
		return "";
	}

	private class ZoneResult implements QueryResult {
		private final AggregationZone zone;
		/**
		 * Colour handed to the display visitor when it outlines the zone.
		 */
		private static final int COLOR = 0xFFFF8800;

		ZoneResult(AggregationZone zone) {
			this.zone = zone;
		}

		@Override
		public void display(ViaDrawer drawer, float time) {
			// The transformation stays the identity unless the painter has both a base and a
			// target CRS. Only then are zone coordinates converted between the two CRS
			// descriptions and the painter switched to the target CRS, so the converted points are
			// drawn in the CRS they were converted to.
			CoordinateTransformation ct = new IdentityTransformation();
			if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
				ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(),
						drawer.getPainter().getTargetCrs().getDescription());
				drawer.getPainter().applyTargetCrs();
			}
			// The visitor visits only this one zone, drawing its outline with the colour above.
			new AggregatorQueryDisplayVisitor<>(drawer, layer, ct, time, COLOR, 3).visit(zone);
		}

		/**
		 * The result holds only a zone reference, so there is nothing to release.
		 */
		@Override
		public void remove() {
		}

		@Override
		public QueryObject getQueryObject() {
			return null;
		}

		@Override
		public LinkedHashMap<String, QueryObject> getResultObjects() {
			return null;
		}

		@Override
		public QueryResultSettingsPanel createSettingsPanel() {
			QueryResultSettingsPanel panel = new QueryResultSettingsPanel();
			// Rows are computed once here and not refreshed as time moves. isCellEditable returns
			// false so the table only displays them.
			DefaultTableModel tableModel = new DefaultTableModel(getValues(zone), new Object[] {"Attribute", "Value"}) {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			panel.setLayout(new BorderLayout());
			panel.add(new JScrollPane(new JTable(tableModel)), BorderLayout.CENTER);
			return panel;
		}

		@Override
		public String getName() {
			// The result is titled by the zone's id.
			return "Aggregation Zone " + zone.getId();
		}
	}
}

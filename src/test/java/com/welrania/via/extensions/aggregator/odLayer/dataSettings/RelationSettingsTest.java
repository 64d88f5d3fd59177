/*
 * Checks how RelationSettings turns the relation values of an OD attribute into a filter
 * threshold. A helper builds an OD layer and attribute, fills the attribute with ten relations
 * from one zone and lets fresh settings fetch their thresholds from it. Each test then picks a
 * filter kind and a value and reads getThreshold.
 */
package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData.RelationFilter;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.squareGrid.SquareGridAggregation;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RelationSettingsTest {

	/**
	 * The relation thresholds of the OD layer: ten relations valued 1 to 10.
	 */
	@Test
	void thresholdsPickTheNthLargestOrSmallestRelation() {
		// Relation values are 1, 2, ..., 10.
		RelationSettings settings = settingsForTenRelationsValued(1);
		// Ten relations means each destination point, one unit further along x, landed in a zone
		// of its own; a shared zone would have overwritten a map entry.
		assertEquals(10, settings.numRelations);
		settings.relationFilter = RelationFilter.TOP_RELATIONS_ABS;
		settings.topRelationsAbsValue = 3;
		// Top 3 of 10, 9, 8, ...: the third largest value, 8, is the cut-off.
		assertEquals(8, settings.getThreshold());
		settings.relationFilter = RelationFilter.BOTTOM_RELATIONS_REL;
		settings.bottomRelationsRelValue = 20;
		// 20 percent of 10 relations is 2, so the cut-off is the second smallest value, 2.
		assertEquals(2, settings.getThreshold());
		settings.relationFilter = RelationFilter.TOP_RELATIONS_REL;
		settings.topRelationsRelValue = 100;
		// 100 percent keeps all ten relations, so the cut-off falls to the smallest value, 1.
		assertEquals(1, settings.getThreshold());
	}

	/**
	 * Fractional relation values 0.1 to 1.0: the top 3 threshold is the third largest value, 0.8.
	 */
	@Test
	void thresholdKeepsFractionalRelationValues() {
		RelationSettings settings = settingsForTenRelationsValued(0.1);
		settings.relationFilter = RelationFilter.TOP_RELATIONS_ABS;
		settings.topRelationsAbsValue = 3;
		assertEquals(0.8, settings.getThreshold());
	}

	/** Settings whose thresholds were fetched from ten relations valued step, 2 * step, ... 10 * step. */
	private static RelationSettings settingsForTenRelationsValued(double step) {
		// The model exists only so that the layer, and with it the display settings data the
		// attribute takes, can be built.
		ODAggregatorLayer layer = new ODAggregatorLayer(new ViaModelImpl(600, 400, new Preferences()), false);
		ODAggregatorAttribute attribute = new ODAggregatorAttribute(null, "u", "Count", layer.getDisplaySettingsData());
		SquareGridAggregation grid = new SquareGridAggregation(1);
		AggregationZone from = grid.getOrCreateZone(0.5, 0.5);
		Map<AggregationZone, Map<AggregationZone, Method.Aggregate>> relations = new HashMap<>();
		relations.put(from, new HashMap<>());
		for (int v = 1; v <= 10; v++) {
			Method.Aggregate aggregate = new Method.Aggregate();
			// One value per relation, step times v; with step 0.1 and v = 8 that is 0.8.
			aggregate.add(v * step, false);
			relations.get(from).put(grid.getOrCreateZone(v + 0.5, 0.5), aggregate);
		}
		// Summing a single value leaves each relation's value as it was added.
		attribute.setRelations(relations, Method.SUM, 0);

		RelationSettings settings = new RelationSettings();
		// Reads the relation values from the attribute, so getThreshold works on them only after
		// this call.
		settings.fetchThresholds(attribute);
		return settings;
	}
}

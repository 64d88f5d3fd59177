package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;

import java.util.Arrays;

/**
 * Which relations of the OD layer are drawn: all, or the top or bottom ones by value, counted
 * absolutely or as a share in percent of all relations.
 */
public class RelationSettings {
	public boolean includeIntraZonalRelations = true;
	public ODAggregatorDisplaySettingsData.RelationFilter relationFilter = ODAggregatorDisplaySettingsData.RelationFilter.ALL;
	public double topRelationsAbsValue = 0;
	public double topRelationsRelValue = 0;
	public double bottomRelationsAbsValue = 0;
	public double bottomRelationsRelValue = 0;
	/**
	 * The number of relations of the attribute the thresholds were fetched from.
	 */
	public long numRelations = 0;

	/**
	 * The relation values in ascending order, from fetchThresholds.
	 */
	private double[] sortedValues = new double[0];

	/**
	 * Reads the values of all relations of the attribute, from which getThreshold picks the limit.
	 */
	public void fetchThresholds(ODAggregatorAttribute attribute) {
		ODAggregatorAttribute.ODValueIterator iter = attribute.getAllODValues(false);
		double[] values = new double[16];
		int n = 0;
		while (iter.hasNext()) {
			if (n == values.length) {
				values = Arrays.copyOf(values, n * 2);
			}
			values[n++] = iter.next();
		}
		values = Arrays.copyOf(values, n);
		Arrays.sort(values);
		sortedValues = values;
		numRelations = n;
	}

	public void resetTresholds() {
		sortedValues = new double[0];
		numRelations = 0;
	}

	/**
	 * The value a relation must reach (top) or must not exceed (bottom) to be drawn: the value of
	 * the n-th largest (top) or n-th smallest (bottom) relation, n given absolutely or as a share
	 * of all relations. With 10 relations valued 1..10, top 3 gives 8, bottom 20 % gives 2.
	 */
	public double getThreshold() {
		int count = sortedValues.length;
		if (count == 0) {
			return 0;
		}
		int n;
		switch (relationFilter) {
		case TOP_RELATIONS_ABS:
			n = (int) Math.round(topRelationsAbsValue);
			break;
		case TOP_RELATIONS_REL:
			n = (int) Math.ceil(topRelationsRelValue / 100.0 * count);
			break;
		case BOTTOM_RELATIONS_ABS:
			n = (int) Math.round(bottomRelationsAbsValue);
			break;
		case BOTTOM_RELATIONS_REL:
			n = (int) Math.ceil(bottomRelationsRelValue / 100.0 * count);
			break;
		default:
			return 0;
		}
		boolean top = relationFilter == ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_ABS
				|| relationFilter == ODAggregatorDisplaySettingsData.RelationFilter.TOP_RELATIONS_REL;
		if (n <= 0) {
			// no relation is wanted: a limit beyond every value
			return top ? Math.ceil(sortedValues[count - 1]) + 1 : Math.floor(sortedValues[0]) - 1;
		}
		n = Math.min(n, count);
		return top ? sortedValues[count - n] : sortedValues[n - 1];
	}
}

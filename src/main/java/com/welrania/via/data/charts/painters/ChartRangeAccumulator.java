/*
 * Collects extremes over many charts' values with DoubleAccumulator, so several threads may add at
 * once, then copies the results into a ChartRange.
 */
package com.welrania.via.data.charts.painters;

import java.util.concurrent.atomic.DoubleAccumulator;

public class ChartRangeAccumulator {
	
	/**
	 * Starts at the identity, so with nothing accumulated the applied minimum is positive
	 * infinity.
	 */
	private final DoubleAccumulator minValues = new DoubleAccumulator(Math::min, Double.POSITIVE_INFINITY);
	
	private final DoubleAccumulator maxValues = new DoubleAccumulator(Math::max, Double.NEGATIVE_INFINITY);

	private final DoubleAccumulator stackedMinValues = new DoubleAccumulator(Math::min, Double.POSITIVE_INFINITY);
	
	private final DoubleAccumulator stackedMaxValues = new DoubleAccumulator(Math::max, Double.NEGATIVE_INFINITY);
	
	@Deprecated
	public boolean accumulateValue(double value) {
		if (Double.isFinite(value)) {
			minValues.accumulate(value);
			maxValues.accumulate(value);
			return true;
		}
		return false;
	}
	
	public void accumulateValues(double values[]) {
		double sum = 0;
		// Values {3, -5, NaN} give min -5, max 3 and a stacked sum of 8; NaN is skipped.
		for (double value: values) {
			if (accumulateValue(value)) {
				sum += Math.abs(value);
			} 
		}
		// An empty array still records a stacked sum of 0.
		stackedMinValues.accumulate(sum);
		stackedMaxValues.accumulate(sum);
	}
	
	public void applyToChartRange(ChartRange chartRange) {
		chartRange.minValue = minValues.get();
		chartRange.maxValue = maxValues.get();
		chartRange.stackedMinValue = stackedMinValues.get();
		chartRange.stackedMaxValue = stackedMaxValues.get();
	}
}

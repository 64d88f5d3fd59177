/*
 * Stacked bar chart scaled to the shared stacked range from ChartRange, so stack totals compare
 * across charts.
 */
package com.welrania.via.data.charts.painters;

public class AbsoluteStackedBarChartPainter extends StackedBarChartPainter {

	@Override
	public String getName() {
		return "Absolute Stacked Bar";
	}

	@Override
	public String getIdentifier() {
		return "absolute stacked bar";
	}

	@Override
	public boolean usesChartRange() {
		return true;
	}

	@Override
	double calcHeight(double size, double[] values, ChartRange chartRange) {
		double range = calcRange(chartRange);
		return 2 * size / (range);
	}

	@Override
	double calcBaselineOffset(double size, double[] values, ChartRange chartRange) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			double value = values[i];
			sum += Double.isFinite(value) ? Math.abs(value) : 0;
		}
		double range = calcRange(chartRange);
		// Sums absolute finite values, with NaN counting as zero; size 10, sum 4 and range 8 give
		// -5.
		return -size * sum / range;
	}

	private double calcRange(ChartRange chartRange) {
		// Range covers zero and the stacked extremes; stacked min 2 and max 8 give 8.
		double min = Math.min(0, chartRange.stackedMinValue);
		double max = Math.max(0, chartRange.stackedMaxValue);
		return Math.abs(min) + Math.abs(max);
	}

}

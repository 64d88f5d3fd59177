package com.welrania.via.data.charts.painters;

public class RelativeBarChartPainter extends BarChartPainter {

	public RelativeBarChartPainter() {
		super();
	}

	@Override
	public String getName() {
		return "Relative Bar";
	}

	@Override
	public String getIdentifier() {
		return "relative bar";
	}

	@Override
	public boolean usesChartRange() {
		return false;
	}

	/**
	 * Scales so this chart's own values, from the lowest (or zero) to the highest (or zero), fill
	 * 2 * size, regardless of other charts.
	 */
	@Override
	double calcHeight(double size, double[] values, ChartRange chartRange) {
		return 2 * size / calcRange(values);
	}

	/**
	 * Centres the chart's own range on the origin, as the absolute bar chart does with the common
	 * range.
	 */
	@Override
	double calcBaselineOffset(double calcHeight, double[] values, ChartRange chartRange) {
		// Values {-2, 6} with size 10 give range 8, scale 2.5 and offset (4 - 6) * 2.5 = -5.
		return ((calcRange(values) / 2) - max(values)) * calcHeight;
	}

	/**
	 * Largest finite value, never below zero; {-3, NaN} gives 0.
	 */
	private static double max(double[] values) {
		double max = 0;
		for (double value : values) {
			if (Double.isFinite(value)) {
				max = Math.max(max, value);
			}
		}
		return max;
	}

	/**
	 * Always includes zero; without any non-zero finite value the range is 1, so the bars are flat
	 * rather than undefined.
	 */
	private static double calcRange(double[] values) {
		double min = 0;
		for (double value : values) {
			if (Double.isFinite(value)) {
				min = Math.min(min, value);
			}
		}
		double range = Math.abs(min) + max(values);
		return range == 0 ? 1 : range;
	}
}

/*
 * Bar chart scaled to a ChartRange shared across charts; the base class draws and asks here only
 * for a per-unit height and a baseline position.
 */
package com.welrania.via.data.charts.painters;

public class AbsoluteBarChartPainter extends BarChartPainter {
	
	public AbsoluteBarChartPainter() {
		super();
	}

	@Override
	public String getName() {
		return "Absolute Bar";
	}

	@Override
	public String getIdentifier() {
		return "absolute bar";
	}

	@Override
	public boolean usesChartRange() {
		return true;
	}
	
	@Override
	double calcHeight(double size, double[] values, ChartRange chartRange) {
		double range = calcRange(chartRange);
		// Range spans min(0, min) to max(0, max), so it includes zero; min -2, max 6 and size 10
		// give range 8 and 2.5 per unit.
		return 2 * size / (range);
	}

	@Override
	double calcBaselineOffset(double calcHeight, double[] values, ChartRange chartRange) {
		double range = calcRange(chartRange);
		// The first argument is that per-unit factor: (4 - 6) * 2.5 = -5, and bars from there
		// reach -10 and 10.
		return ((range / 2) - Math.max(0, chartRange.maxValue)) * calcHeight;
	}

	private double calcRange(ChartRange chartRange) {
		double min = Math.min(0, chartRange.minValue);
		double max = Math.max(0, chartRange.maxValue);
		return Math.abs(min) + Math.abs(max);
	}

}

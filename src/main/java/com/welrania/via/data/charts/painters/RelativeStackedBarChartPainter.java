/*
 * Stacked bar chart that scales each stack to the same full height, showing proportions instead of
 * totals.
 */
package com.welrania.via.data.charts.painters;

public class RelativeStackedBarChartPainter extends StackedBarChartPainter {
	
	@Override
	public String getName() {
		return "Relative Stacked Bar";
	}

	@Override
	public String getIdentifier() {
		return "relative stacked bar";
	}

	@Override
	public boolean usesChartRange() {
		return false;
	}

	@Override
	double calcHeight(double size, double[] values, ChartRange chartRange) {
		double sum = 0;
		for (int i=0; i<values.length; i++) {
			double value = values[i];
			sum += Double.isFinite(value) ? Math.abs(value) : 0; 
		}
		// Values {1, 3} with size 10 give 5 per unit, so the stack spans 20, which is 2*size.
		return 2 * size / sum;
	}

	@Override
	double calcBaselineOffset(double size, double[] values, ChartRange chartRange) {
		return -size;
	}
	
}

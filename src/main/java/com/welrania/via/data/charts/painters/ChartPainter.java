/*
 * Contract for chart painters: whether a shared ChartRange is read, how one chart is drawn at a
 * point, and icon overloads with optional colours and rotation.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.via.ViaDrawer;
import com.welrania.via.data.painter.Painter;

import javax.swing.Icon;

public interface ChartPainter extends Painter {

	public static final int baselineColor = 0xDDCCCCCC;
	
	/**
	 * True when displayChart scales by chartRange; Pie and No Chart return false and ignore it.
	 */
	public boolean usesChartRange();
	
	public void displayChart(ViaDrawer drawer, float x, float y, float size, int[] colors, double[] values, boolean outline, float angle, int baselineColor, ChartRange chartRange);
	
	public Icon getIcon(int width, int height, float size, boolean fill);

	public Icon getIcon(int width, int height, int color1, int color2, int color3, float size, boolean fill);

	public Icon getIcon(int width, int height, float size, boolean fill, float angle);

	public Icon getIcon(int width, int height, int color1, int color2, int color3, float size, boolean fill, float angle);

}

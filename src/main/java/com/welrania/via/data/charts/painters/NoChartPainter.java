/*
 * The "none" chart choice: it draws nothing, needs no chart range, and every icon is a blank image
 * of the requested size.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.via.ViaDrawer;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class NoChartPainter implements ChartPainter {

 
	@Override
	public String getName() {
		return "No Chart";
	}

	@Override
	public String getIdentifier() {
		return "none";
	}

	@Override
	public boolean usesChartRange() {
		return false;
	}
	
	@Override
	public void displayChart(ViaDrawer drawer, float x, float y, float size, int[] colors, double[] values, boolean outline, float angle, int baselineColor, ChartRange chartRange) {
		// do nothing
	}

	@Override
	public Icon getIcon() {
		// Not cached: each call builds a new 16 by 16 image.
		return getIcon(16, 16, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 12f, false);
	}

	@Override
	public Icon getIcon(int width, int height, float size, boolean fill) {
		return getIcon(width, height, -1, -1, -1, size, fill, 0f);
	}
	
	@Override
	public Icon getIcon(int width, int height, float size, boolean fill, float angle) {
		return getIcon(width, height, -1, -1, -1, size, fill, angle);
	}
	
	@Override
	public Icon getIcon(int width, int height, int color1, int color2, int color3, float size, boolean fill) {
		// Every overload ends in the full version, which builds a fresh image on each call.
		return getIcon(width, height, color1, color2, color3, size, fill, 0f);
	}
	
	@Override
	public Icon getIcon(int width, int height, int color1, int color2, int color3, float size, boolean fill, float angle) {
		// A new TYPE_INT_ARGB image starts with every pixel fully transparent, so the icon shows
		// nothing but still takes up width by height.
		ImageIcon icon = new ImageIcon();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		icon.setImage(image);
		return icon;	
	}

}

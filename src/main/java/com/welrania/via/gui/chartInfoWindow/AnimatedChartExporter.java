/*
 * Contract: an optional settings step, then images for a start–end range handed to an
 * ImageConsumer.
 */
package com.welrania.via.gui.chartInfoWindow;

public interface AnimatedChartExporter {
	
	public boolean showSettings();
	
	public void generateImages(int start, int end, ImageConsumer consumer);
	
}

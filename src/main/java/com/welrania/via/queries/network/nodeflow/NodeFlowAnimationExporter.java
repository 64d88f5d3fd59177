/*
 * Renders the node-flow chart as 24 frames, one per hour of a day, and passes each frame to the
 * consumer.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.via.gui.chartInfoWindow.AnimatedChartExporter;
import com.welrania.via.gui.chartInfoWindow.ImageConsumer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class NodeFlowAnimationExporter implements AnimatedChartExporter {

	private final NodeFlowSChart chart;

	public NodeFlowAnimationExporter(NodeFlowSChart chart) {
		this.chart = chart;
	}

	@Override
	public boolean showSettings() {
		return true;
	}

	@Override
	public void generateImages(int width, int height, ImageConsumer consumer) {
		double startTime = chart.getStartTime();
		double endTime = chart.getEndTime();
		// Frame i shows seconds i*3600 to (i+1)*3600, for example frame 5 covers 18000 to 21600.
		for (int i = 0; i < 24; i++) {
			chart.setRange(i * 3600, (i + 1) * 3600);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setColor(Color.BLACK);
			chart.paint(g, width, height);
			g.dispose();
			consumer.handleImage(image);
		}
		// Restores the range the chart had before the export.
		chart.setRange(startTime, endTime);
	}

}

/*
 * Scripting entry point for intersection flows at one node. The constructor computes the NodeFlow
 * at once and builds a chart and a table on it, and the setters then route each option to
 * whichever of the two it affects: the time range and scaling go to both, display options to the
 * chart only, and the layout format to the table only. The export methods write the chart as an
 * image or animated GIF, or the table as data.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.utils.data.Time;
import com.welrania.via.data.network.Node;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.chartInfoWindow.ImageConsumer;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.scripting.CoreScriptUtils;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.utils.GIFWriter;

import java.awt.image.BufferedImage;
import java.util.Locale;

public class NodeFlowScriptAnalysis extends ScriptAnalysis {

	private final NodeFlow nodeFlow;
	private final NodeFlowSChart chart;
	private final NodeFlowTable table;

	public NodeFlowScriptAnalysis(ScriptContext context, Node node, NetworkLayer networkLayer, Scenario scenario) {
		super(context);
		// The flows are computed here, so every later setter only changes how the same counts are
		// shown.
		this.nodeFlow = new NodeFlow(node, networkLayer.getNetwork(), scenario);
		this.nodeFlow.calculateFlows();
		this.chart = new NodeFlowSChart(nodeFlow);
		this.table = new NodeFlowTable(nodeFlow);
	}

	public void setTimeRange(double fromSeconds, double toSeconds) {
		this.chart.setRange(fromSeconds, toSeconds);
		this.table.setRange(fromSeconds, toSeconds);
	}

	/**
	 * Both strings are turned into seconds by Time.parseTime before the numeric overload is
	 * called.
	 */
	public void setTimeRange(String from, String to) {
		setTimeRange(Time.parseTime(from).doubleValue(), Time.parseTime(to).doubleValue());
	}

	public void setScalingFactor(double factor) {
		this.chart.setScaleFactor((float) factor);
		this.table.setScalingFactor(factor);
	}

	public void setLeftSideTraffic(boolean leftSide) {
		this.chart.setLeftSideTraffic(leftSide);
	}

	public void setShowHistogram(boolean histogram) {
		this.chart.setShowHistogram(histogram);
	}

	/**
	 * The int limit is widened to the float the chart expects.
	 */
	public void setLimit(int limit) {
		this.chart.setMaxWidthLimit(limit);
	}

	public void asTable() {
		this.table.setFormat(NodeFlowTable.Format.Table);
	}

	public void asMatrix() {
		this.table.setFormat(NodeFlowTable.Format.Matrix);
	}

	public void exportGraph(String format, int width, int height, String filename) {
		// The format comparison ignores case, so "GIF" also produces the hourly animation; every
		// other format is delegated to CoreScriptUtils as a single image.
		if ("gif".equals(format.toLowerCase(Locale.ROOT))) {
			final GIFWriter writer = new GIFWriter(filename);
			NodeFlowAnimationExporter gifExporter = new NodeFlowAnimationExporter(chart);
			gifExporter.generateImages(width, height, new ImageConsumer () {
				
				@Override
				public void handleImage(BufferedImage image) {
					// Each hourly frame is written with the same delay of 300 in GIFWriter's
					// units.
					writer.addFrame(image, 300);
				}
			});
			writer.close();
		} else {
			CoreScriptUtils.exportGraph(context, chart, format, width, height, filename);
		}
	}

	public void exportData(String format, String filename) {
		CoreScriptUtils.exportData(context, table.getTable(), format, filename);
	}
}

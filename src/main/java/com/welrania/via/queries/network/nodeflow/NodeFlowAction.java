/*
 * Opens the intersection-flow window for a node picked in the map. It computes a NodeFlow for the
 * node and builds a chart, a table, a shared time-range panel, chart settings and an animation
 * exporter, all around that one result, then hands them to a ChartInfoWindow.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.via.ViaModel;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.layers.network.NetworkNodeObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class NodeFlowAction implements QueryObjectAction {

	private final ViaModel model;
	private final Scenario scenario;

	public NodeFlowAction(ViaModel model, Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}

	@Override
	public String getActionName() {
		return "Intersection Flows";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		// Any other object type does nothing, and null is returned in both cases, so the window is
		// the only output.
		if (object instanceof NetworkNodeObject) {
			NetworkNodeObject no = (NetworkNodeObject) object;
			NodeFlow nf = new NodeFlow(no.getNode(), no.getNetwork(), scenario);
			nf.calculateFlows();
			NodeFlowSChart chart = new NodeFlowSChart(nf);
			// A negative offset on the network layer is treated as left-side traffic.
			chart.setLeftSideTraffic(no.getNetworkLayer().getOffset() < 0);
			NodeFlowTable table = new NodeFlowTable(nf);
			NodeFlowSettingsPanel settings = new NodeFlowSettingsPanel(chart, table);
			NodeFlowChartSettings chartSettings = new NodeFlowChartSettings(chart);
			NodeFlowAnimationExporter animationExporter = new NodeFlowAnimationExporter(chart);
			ChartInfoWindow window = new ChartInfoWindow(model);
			window.setTitle("Intersection Flows");
			window.setGlobalSettings(settings);
			window.setChart(chart, chartSettings, animationExporter);
			window.setTable(table.getTable(), table.getSettingsPanel());
			window.setSize(850, 750);
			window.setVisible(true);
		}
		return null;
	}

	/**
	 * Returns true for every object, leaving the type check to doAction.
	 */
	public boolean isSupported(QueryObject object) {
		return true;
	}

}

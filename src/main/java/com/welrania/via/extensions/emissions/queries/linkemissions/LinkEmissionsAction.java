/*
 * Opens a link-emissions chart and table window when this action runs on a network link. For each
 * call, doAction builds a fresh LinkEmissionsAnalysis for the link and the shared emissions layer.
 * It then puts the analysis's settings panel, chart and table into a new ChartInfoWindow and shows
 * it.
 */
package com.welrania.via.extensions.emissions.queries.linkemissions;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.emissions.layer.EmissionsLayer;
import com.welrania.via.gui.chartInfoWindow.ChartInfoWindow;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class LinkEmissionsAction implements QueryObjectAction {

	private final ViaModel model;
	private final EmissionsLayer layer;

	public LinkEmissionsAction(ViaModel model, EmissionsLayer layer) {
		this.model = model;
		this.layer = layer;
	}

	@Override
	public String getActionName() {
		return "Link Emissions";
	}

	@Override
	public QueryResult doAction(QueryObject object) {

		// Objects of any other type are ignored, so nothing opens for them.
		if (object instanceof NetworkLinkObject) {
			NetworkLinkObject lo = (NetworkLinkObject) object;

			// 1. Get analysis object
			LinkEmissionsAnalysis analysis = new LinkEmissionsAnalysis(model, lo,layer);

			// 2. Create info window
			ChartInfoWindow window = new ChartInfoWindow(model, "linkemissions");
			window.setTitle("Link Emissions " + lo.getLink().getId());
			window.setGlobalSettings(analysis.getSettingsPanel());

			window.setChart(analysis.getChart(),null);
			window.setTable(analysis.getTable(),null);

			window.setSize(750, 600);
			window.setVisible(true);
		}

		// The window is shown as a side effect, so the caller always gets null back, whether or
		// not a window opened.
		return null;
	}

	/**
	 * Accepts every query object; the type filtering happens only inside doAction.
	 */
	public boolean isSupported(QueryObject object) {
		return true;
	}




}

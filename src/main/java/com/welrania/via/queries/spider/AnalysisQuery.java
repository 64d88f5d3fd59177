/*
 * Abstract base for spider analysis queries: it holds the model and network layer for subclasses
 * and lazily builds one SpiderQuerySettingsPanel per instance, passing itself and the model.
 */
package com.welrania.via.queries.spider;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import javax.swing.JPanel;

public abstract class AnalysisQuery implements QueryHandler {

	final ViaModel model;
	final NetworkLayer networkLayer;

	public AnalysisQuery(ViaModel model, NetworkLayer networkLayer) {
		this.model = model;
		this.networkLayer = networkLayer;
	}

	private SpiderQuerySettingsPanel settingsPanel = null;
	abstract QueryResult doQuery(String text);

	@Override
	public JPanel getSettingsPanel() {
		// Built on the first call only; later calls return the same panel and whatever state it
		// holds.
		if (settingsPanel == null) {
			settingsPanel = new SpiderQuerySettingsPanel(this, model);
		}
		return settingsPanel;
	}

	@Override
	public QueryResult doQuery(Position first, Position second) {
		return null;
	}

}

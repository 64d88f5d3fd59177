package com.welrania.via.extensions.aggregator.data;

import javax.swing.JPanel;

/**
 * Editor of the settings of one aggregation; the edits are written to it in handleOk.
 */
public abstract class AggregationSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Until handleOk is called, the aggregation keeps its settings.
	 */
	public abstract void handleOk();
}

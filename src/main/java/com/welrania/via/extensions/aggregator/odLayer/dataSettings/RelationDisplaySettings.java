package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.BorderLayout;

/**
 * The relation filter as a variant of the setup dialog; apply writes it to the settings.
 */
public class RelationDisplaySettings extends VariantPanel {
	private static final long serialVersionUID = 1L;

	private final RelationSettingsPanel panel;

	public RelationDisplaySettings(RelationSettings relationSettings) {
		panel = new RelationSettingsPanel(relationSettings);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "Filter";
	}

	/**
	 * Edits stay in the panel until this is called; only then do they reach the RelationSettings.
	 */
	public void apply() {
		panel.apply();
	}
}

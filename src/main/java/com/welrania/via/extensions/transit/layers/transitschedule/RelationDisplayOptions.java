package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.gui.setupdialog.OptionsVariantPanel;

/**
 * The options of the relations drawn for analyzed transit routes: circles at the stops and the arrow style.
 */
public class RelationDisplayOptions extends OptionsVariantPanel {

	private static final long serialVersionUID = 1L;

	RelationDisplayOptions(AnalyzedTransitRoutesDisplaySettingsData settings) {
		this(new RelationOptionsPanel(settings));
	}

	/**
	 * Takes the built panel so that the same instance is both displayed and used as the apply
	 * callback.
	 */
	private RelationDisplayOptions(RelationOptionsPanel panel) {
		super("Relation settings", panel, panel::apply);
	}
}

/*
 * Wraps a RotationSettingsPanel built from the given settings into an options variant titled
 * "Rotation settings"; the panel's apply method is passed in as the variant's action.
 */
package com.welrania.via.layers.labels;

import com.welrania.via.gui.setupdialog.OptionsVariantPanel;
import com.welrania.via.layers.labels.LabelDisplaySettingsData.RotationSettings;

/**
 * The options of the label layer's symbols: their rotation settings.
 */
public class DisplayOptions extends OptionsVariantPanel {

	private static final long serialVersionUID = 1L;

	public DisplayOptions(RotationSettings settings) {
		this(new RotationSettingsPanel(settings));
	}

	/**
	 * A second constructor is needed because super must come first: only here can the same panel
	 * instance be passed both as the content and as the source of apply.
	 */
	private DisplayOptions(RotationSettingsPanel panel) {
		super("Rotation settings", panel, panel::apply);
	}
}

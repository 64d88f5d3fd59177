package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData.RotationSettings;
import com.welrania.via.gui.setupdialog.OptionsVariantPanel;

/**
 * The options of the charts drawn on the transit layers: their rotation settings.
 */
public class ChartDisplayOptions extends OptionsVariantPanel {

	private static final long serialVersionUID = 1L;

	ChartDisplayOptions(RotationSettings settings) {
		this(new RotationSettingsPanel(settings));
	}

	/**
	 * The private constructor lets one panel instance serve both as the displayed component and as
	 * the apply callback.
	 */
	private ChartDisplayOptions(RotationSettingsPanel panel) {
		super("Rotation settings", panel, panel::apply);
	}
}

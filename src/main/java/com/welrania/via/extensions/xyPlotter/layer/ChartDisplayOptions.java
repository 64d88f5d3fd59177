package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.RotationSettings;
import com.welrania.via.gui.setupdialog.OptionsVariantPanel;

/**
 * The options of the charts drawn on the XY layer: their rotation settings.
 */
public class ChartDisplayOptions extends OptionsVariantPanel {

	private static final long serialVersionUID = 1L;

	public ChartDisplayOptions(RotationSettings settings) {
		this(new RotationSettingsPanel(settings));
	}

	/**
	 * Taking the panel as a parameter lets one instance serve as both the shown content and the
	 * apply action.
	 */
	private ChartDisplayOptions(RotationSettingsPanel panel) {
		super("Rotation settings", panel, panel::apply);
	}
}

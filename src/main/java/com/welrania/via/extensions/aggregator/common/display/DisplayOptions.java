/*
 * Offers a combo box of AngleType values for one rotation settings object, preselected with its
 * current type; apply copies the choice back.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * The unit rotation values are given in, as options variant of the setup dialog; apply writes
 * it to the rotation settings.
 */
public class DisplayOptions extends VariantPanel {
	private static final long serialVersionUID = 1L;

	private final AbstractAggregatorDisplaySettingsData.RotationSettings rotationSettings;
	private final JComboBox<AbstractAggregatorDisplaySettingsData.AngleType> angleType;

	public DisplayOptions(AbstractAggregatorDisplaySettingsData.RotationSettings rotationSettings) {
		this.rotationSettings = rotationSettings;
		angleType = new JComboBox<>(AbstractAggregatorDisplaySettingsData.AngleType.values());
		angleType.setSelectedItem(rotationSettings.angleType);
		setLayout(new FlowLayout(FlowLayout.LEADING));
		add(new JLabel("Rotation values in:"));
		add(angleType);
	}

	@Override
	public String getTitle() {
		return "Options";
	}

	public void apply() {
		// The choice reaches the settings only here; changing the combo box alone doesn't touch
		// them.
		rotationSettings.angleType = (AbstractAggregatorDisplaySettingsData.AngleType) angleType.getSelectedItem();
	}
}

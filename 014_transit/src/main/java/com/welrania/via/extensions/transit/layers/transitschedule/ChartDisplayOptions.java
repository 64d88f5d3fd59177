package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.extensions.transit.layers.transitschedule.AbstractDisplaySettingsData.RotationSettings;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * The options of the charts drawn on the transit layers: their rotation settings.
 */
public class ChartDisplayOptions extends VariantPanel {

	private static final long serialVersionUID = 1L;
	private final RotationSettingsPanel panel;

	ChartDisplayOptions(RotationSettings rotationSettings) {
		JLabel lblRotationSettings = new JLabel("Rotation settings");

		panel = new RotationSettingsPanel(rotationSettings);
		panel.setOpaque(false);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(panel, GroupLayout.PREFERRED_SIZE, 387, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblRotationSettings))
					.addContainerGap(53, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblRotationSettings)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(67, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	@Override
	public String getTitle() {
		return "Options";
	}

	/** Writes the edited rotation settings back. */
	void apply() {
		panel.apply();
	}
}

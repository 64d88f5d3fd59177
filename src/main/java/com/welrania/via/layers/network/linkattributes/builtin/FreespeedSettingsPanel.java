/*
 * Lets the user pick the display unit of a free speed attribute from three fixed labels. The
 * constructor preselects the label that matches the attribute's current unit, and apply maps the
 * chosen index back to a SpeedUnit and stores it on the attribute. The label order and both
 * switches share one index order and must stay in step.
 */
package com.welrania.via.layers.network.linkattributes.builtin;

import com.welrania.via.data.SpeedUnit;
import com.welrania.via.data.attributes.Attribute;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

class FreespeedSettingsPanel extends Attribute.AttributePanel {
	private final FreespeedAttribute attribute;
	private final JComboBox unitChooser;

	/**
	 * Create the panel.
	 */
	FreespeedSettingsPanel(FreespeedAttribute attribute) {
		this.attribute = attribute;

		JLabel lblUnit = new JLabel("Unit:");

		unitChooser = new JComboBox();
		// Index 0 is meters per second, 1 is kilometers per hour and 2 is miles per hour, matching
		// both switches.
		unitChooser.setModel(new DefaultComboBoxModel(new String[] {"m/s", "km/h", "mph"}));
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblUnit))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(unitChooser, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap(238, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblUnit)
						.addComponent(unitChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(251, Short.MAX_VALUE))
		);
		this.setLayout(groupLayout);

		// Sets the starting selection from the attribute, so reopening the panel shows the unit
		// that is in effect.
		switch (attribute.getSpeedUnit()) {
			case METER_PER_SECOND:
				unitChooser.setSelectedIndex(0);
			break;
			case KILOMETER_PER_HOUR:
				unitChooser.setSelectedIndex(1);
			break;
			case MILES_PER_HOUR:
				unitChooser.setSelectedIndex(2);
			break;
		}
	}

	@Override
	public void apply() {
		// Lets the base panel apply its own settings before the unit is written.
		super.apply();

		// For example picking "km/h" gives index 1, which sets KILOMETER_PER_HOUR; the attribute's
		// hasNewData then reports the change once, and an index of -1 leaves the unit untouched.
		int index = unitChooser.getSelectedIndex();
		switch (index) {
			case 0:
				attribute.setSpeedUnit(SpeedUnit.METER_PER_SECOND);
			break;
			case 1:
				attribute.setSpeedUnit(SpeedUnit.KILOMETER_PER_HOUR);
			break;
			case 2:
				attribute.setSpeedUnit(SpeedUnit.MILES_PER_HOUR);
			break;
		}
	}
}

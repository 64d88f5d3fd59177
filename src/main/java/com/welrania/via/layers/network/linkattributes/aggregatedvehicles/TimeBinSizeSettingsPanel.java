/*
 * Shows and edits the time bin size of an aggregated vehicle attribute through a combo box of five
 * fixed labels. The constructor selects the label that matches the attribute's current size, and
 * apply writes the chosen label back as a TimeBinSize. Both switches rely on one shared index
 * order, so the label array and the two switches must be changed together.
 */
package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributes.Attribute;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

class TimeBinSizeSettingsPanel extends Attribute.AttributePanel {
	private final AggregatedVehicleAttribute attribute;
	private final JComboBox<String> timebinChooser;

	/**
	 * Create the panel.
	 */
	TimeBinSizeSettingsPanel(AggregatedVehicleAttribute attribute) {
		this.attribute = attribute;

		JLabel lblTimeResolution = new JLabel("Time Resolution:");

		timebinChooser = new JComboBox<String>();
		// The index of each label is its identity in both switches below: 0 means 15 minutes,
		// through 4 which means all.
		timebinChooser.setModel(new DefaultComboBoxModel<String>(new String[] { "15 min", "20 min", "30 min", "60 min", "all" }));
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblTimeResolution))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
						.addComponent(timebinChooser, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap(238, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTimeResolution)
						.addComponent(timebinChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(251, Short.MAX_VALUE))
		);
		this.setLayout(groupLayout);

		// Sets the starting selection from the attribute; a size outside these five cases leaves
		// the first label selected by the model.
		switch (attribute.getTimeBinSize()) {
			case MINUTES_15:
				timebinChooser.setSelectedIndex(0);
			break;
			case MINUTES_20:
				timebinChooser.setSelectedIndex(1);
			break;
			case MINUTES_30:
				timebinChooser.setSelectedIndex(2);
			break;
			case MINUTES_60:
				timebinChooser.setSelectedIndex(3);
			break;
			case ALL:
				timebinChooser.setSelectedIndex(4);
			break;
		}

	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void apply() {
		// Lets the base panel apply its own settings before this panel writes the bin size.
		super.apply();

		// For example choosing "30 min" gives index 2, which becomes MINUTES_30; an index outside
		// 0 to 4, such as -1 when nothing is selected, leaves the attribute's size unchanged.
		int index = timebinChooser.getSelectedIndex();
		switch (index) {
			case 0:
				attribute.setTimeBinSize(TimeBinSize.MINUTES_15);
			break;
			case 1:
				attribute.setTimeBinSize(TimeBinSize.MINUTES_20);
			break;
			case 2:
				attribute.setTimeBinSize(TimeBinSize.MINUTES_30);
			break;
			case 3:
				attribute.setTimeBinSize(TimeBinSize.MINUTES_60);
			break;
			case 4:
				attribute.setTimeBinSize(TimeBinSize.ALL);
			break;
		}
	}
}

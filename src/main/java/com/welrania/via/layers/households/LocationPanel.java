/*
 * A setup-dialog variant that lets the user pick which attributes give each household's X and Y
 * position. It stacks a heading above two labelled attribute combo boxes, built with GroupLayout.
 * The setup dialog preselects items through the setters and reads the choices back through the
 * getters when applying.
 */
package com.welrania.via.layers.households;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

class LocationPanel extends VariantPanel {

	private AttributesComboBox xChooser;
	private AttributesComboBox yChooser;

	LocationPanel(AttributesManager<Attribute> attributes) {
		JLabel lblLocationOfHouseholds = new JLabel("Location of Households:");
		JLabel lblX = new JLabel("X:");
		JLabel lblY = new JLabel("Y:");

		// Both choosers list the same attributes manager with identical flags, so X and Y offer
		// the same choices.
		this.xChooser = new AttributesComboBox(attributes, true, false);
		this.yChooser = new AttributesComboBox(attributes, true, false);

		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally, the labels form one column and the choosers another; the non-resizable
		// parallel group makes the Y chooser match the X chooser's preferred width of 322.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblLocationOfHouseholds)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblX)
								.addComponent(lblY))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
								.addComponent(yChooser, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(xChooser, 0, 322, Short.MAX_VALUE))))
					.addContainerGap(104, Short.MAX_VALUE))
		);
		// Vertically, each label shares a baseline row with its chooser, and the stretchable
		// bottom gap keeps both rows pinned to the top.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblLocationOfHouseholds)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblX)
						.addComponent(xChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblY)
						.addComponent(yChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(234, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	void setXAttribute(Attribute xAttribute) {
		this.xChooser.setSelectedItem(xAttribute);
	}

	void setYAttribute(Attribute yAttribute) {
		this.yChooser.setSelectedItem(yAttribute);
	}

	/**
	 * The cast assumes the box holds Attribute items; a null result means nothing is selected, and
	 * apply() keeps the stored name in that case.
	 */
	Attribute getXAttribute() {
		return (Attribute) this.xChooser.getSelectedItem();
	}

	Attribute getYAttribute() {
		return (Attribute) this.yChooser.getSelectedItem();
	}

	@Override
	public String getTitle() {
		return "Location";
	}
}

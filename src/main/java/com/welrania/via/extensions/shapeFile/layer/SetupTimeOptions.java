/*
 * Settings panel titled Time Dependency that lets the user pick which shape attributes supply a
 * start time, an end time and a duration. Each option is a checkbox paired with a combo box that
 * lists every attribute name, and clicking the box enables or disables its combo. The
 * package-private getters and setters let the owning dialog load the three flags and three
 * attribute names and read them back.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapeAttribute;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SetupTimeOptions extends VariantPanel {
	private final JCheckBox useStartTime;
	private final JCheckBox useEndTime;
	private final JCheckBox useDuration;
	
	private final JComboBox<String> startTimeAttributeChooser;
	private final JComboBox<String> endTimeAttributeChooser;
	private final JComboBox<String> durationAttributeChooser;

	public SetupTimeOptions(AttributesManager<ShapeAttribute> attributes) {
		useStartTime = new JCheckBox("Use Start Time: ");
		useEndTime = new JCheckBox("Use End Time: ");
		useDuration = new JCheckBox("Use Duration: ");
		
		startTimeAttributeChooser = new JComboBox<>();	
		endTimeAttributeChooser = new JComboBox<>();
		durationAttributeChooser = new JComboBox<>();
		// This is only explanatory text; nothing in this class stops both End Time and Duration
		// from being selected.
		JLabel lblEndOrDuration = new JLabel("Use either End Time or Duration, but not both.");
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addGroup(groupLayout.createSequentialGroup()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
							.addComponent(useStartTime)
							.addComponent(useEndTime)
							.addComponent(useDuration))
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
							.addComponent(startTimeAttributeChooser)
							.addComponent(endTimeAttributeChooser)
							.addComponent(durationAttributeChooser))
						.addContainerGap(0, Short.MAX_VALUE))
					.addComponent(lblEndOrDuration))
				.addContainerGap()
		);
		// Rows stack from top to bottom; the gap with zero minimum and unbounded maximum before
		// the last container gap takes any extra height, so the rows stay at the top.
		groupLayout.setVerticalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
				    .addComponent(useStartTime)
					.addComponent(startTimeAttributeChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
				)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
				    .addComponent(useEndTime)
					.addComponent(endTimeAttributeChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
				)
				.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
				    .addComponent(useDuration)
					.addComponent(durationAttributeChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
				)
				.addComponent(lblEndOrDuration)
				.addContainerGap(0, Short.MAX_VALUE)
				.addContainerGap()
		);		
		setLayout(groupLayout);		
		setupComponents(attributes);
	}
	
	private void setupComponents(AttributesManager<ShapeAttribute> attributes) {
		{
			// A single pass adds the same names in the same order to all three combos. With no
			// attributes the combos stay empty and their getters return null.
			Iterable<? extends ShapeAttribute> attributesList = attributes.getAttributes();
			for (ShapeAttribute attr : attributesList) {
				startTimeAttributeChooser.addItem(attr.getName());
				endTimeAttributeChooser.addItem(attr.getName());
				durationAttributeChooser.addItem(attr.getName());
			}
		}
		
		// These listeners react only to clicks. setSelected on a checkbox fires no ActionEvent, so
		// the setters below leave each combo's enabled state as it was, and the combos start
		// enabled whatever the boxes show.
		useStartTime.addActionListener(e -> 
			startTimeAttributeChooser.setEnabled(useStartTime.isSelected()));
		useEndTime.addActionListener(e -> 
			endTimeAttributeChooser.setEnabled(useEndTime.isSelected()));
		useDuration.addActionListener(e -> 
			durationAttributeChooser.setEnabled(useDuration.isSelected()));
		
	}

	boolean isUseStartTime() {
		return useStartTime.isSelected();
	}

	void setUseStartTime(boolean useStartTime) {
		this.useStartTime.setSelected(useStartTime);
	}

	boolean isUseEndTime() {
		return useEndTime.isSelected();
	}

	void setUseEndTime(boolean useEndTime) {
		this.useEndTime.setSelected(useEndTime);
	}

	boolean isUseDuration() {
		return useDuration.isSelected();
	}

	void setUseDuration(boolean useDuration) {
		this.useDuration.setSelected(useDuration);
	}

	String getStartTimeAttribute() {
		// Returns null when the list is empty; the cast holds because only String names are added.
		return (String) startTimeAttributeChooser.getSelectedItem();
	}

	void setStartTimeAttribute(String attribute) {
		// The combo is not editable, so a name absent from the list leaves the current selection
		// unchanged.
		startTimeAttributeChooser.setSelectedItem(attribute);
	}

	String getEndTimeAttribute() {
		return (String) endTimeAttributeChooser.getSelectedItem();
	}

	void setEndTimeAttribute(String attribute) {
		endTimeAttributeChooser.setSelectedItem(attribute);
	}

	String getDurationAttribute() {
		return (String) durationAttributeChooser.getSelectedItem();
	}

	void setDurationAttribute(String attribute) {
		durationAttributeChooser.setSelectedItem(attribute);
	}

	public String getTitle() {
		return "Time Dependency";
	}

}

/*
 * Builds a Swing form where the user picks a vehicle attribute, an aggregation type, a point in
 * time and an optional name, then asks the factory to create a link attribute from those choices.
 * The constructor wires the widgets into a two-column GroupLayout and then calls setupComponents,
 * which fills the two enum choosers and attaches the button listener. Pressing the button runs
 * createAttribute, which reads the current selections, fills in a default name when the text field
 * is empty, and passes everything together with the scenario's vehicle tracks and the links
 * manager to the factory.
 */
package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.scenario.VehicleTracks;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

class SettingsPanel extends JPanel {
	/**
	 * Taken once in the constructor from the manager's layer scenario and handed unchanged to
	 * every attribute this panel creates.
	 */
	private final VehicleTracks vehicles;
	private final NetworkLinksAttributesManager manager;
	private final AggregatedVehicleAttributeFactory factory;
	private JComboBox<AggregationType> aggregationChooser;
	private JComboBox<PointInTime> timeChooser;
	private AttributesComboBox<Attribute> attributeChooser;
	private JButton btnCreateAttribute;
	private JTextField txtName;

	/**
	 * Create the panel.
	 */
	public SettingsPanel(NetworkLinksAttributesManager manager, AttributesManager<Attribute> vehicleAttributes, AggregatedVehicleAttributeFactory factory) {
		this.manager = manager;
		// Depends on manager being assigned on the line above, since the tracks are reached
		// through it.
		this.vehicles = this.manager.getLayer().getScenario().vehicleTracks();
		this.factory = factory;

		JXLabel lblExplainer = new JXLabel("Allows to aggregate the attribute values of vehicles passing a link.");
		lblExplainer.setLineWrap(true);
		lblExplainer.setFont(UIManager.getFont("ToolTip.font"));

		JLabel lblAttribute = new JLabel("Attribute");
		JLabel lblAggregation = new JLabel("Aggregation");
		JLabel lblTime = new JLabel("Measure when");
		this.aggregationChooser	= new JComboBox<>();

		// Offers the vehicle attributes passed to the constructor; its two flags are forwarded as
		// they stand.
		this.attributeChooser = new AttributesComboBox<>(vehicleAttributes, true, false);

		timeChooser = new JComboBox<>();

		btnCreateAttribute = new JButton("Create Attribute");

		JLabel lblName = new JLabel("Name:");

		txtName = new JTextField();
		txtName.setColumns(10);
		// Horizontally the labels share one column and the choosers a second one next to it;
		// vertically each label sits on the same baseline as its chooser, with the button last.
		GroupLayout gl_this = new GroupLayout(this);
		gl_this.setHorizontalGroup(
			gl_this.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_this.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_this.createParallelGroup(Alignment.LEADING)
						.addComponent(lblExplainer)
						.addGroup(gl_this.createSequentialGroup()
							.addGroup(gl_this.createParallelGroup(Alignment.LEADING)
								.addComponent(lblAggregation)
								.addComponent(lblTime)
								.addComponent(lblAttribute)
								.addComponent(lblName))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_this.createParallelGroup(Alignment.LEADING, false)
								.addComponent(attributeChooser, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(timeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(this.aggregationChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(txtName, 0, 0, Short.MAX_VALUE)))
						.addComponent(btnCreateAttribute))
					.addContainerGap(93, Short.MAX_VALUE))
		);
		gl_this.setVerticalGroup(
			gl_this.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_this.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblExplainer)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_this.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAttribute)
						.addComponent(attributeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_this.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAggregation)
						.addComponent(this.aggregationChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_this.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTime)
						.addComponent(timeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_this.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnCreateAttribute)
					.addContainerGap(125, Short.MAX_VALUE))
		);
		this.setLayout(gl_this);

		// Runs after the layout is set, so the choosers are filled and the button only becomes
		// active once every widget exists.
		this.setupComponents();

	}

	private void setupComponents() {
		// Items appear in enum declaration order, and the default combo box model selects the
		// first item added, so a fresh panel starts on the first AggregationType and the first
		// PointInTime.
		for (AggregationType aggregation : AggregationType.values()) {
			aggregationChooser.addItem(aggregation);
		}

		for (PointInTime pit : PointInTime.values()) {
			timeChooser.addItem(pit);
		}
		btnCreateAttribute.addActionListener(e -> createAttribute());
	}

	@SuppressWarnings("incomplete-switch")
	private void createAttribute() {
		// Reads the choices at click time rather than caching them, so the latest selections are
		// always used.
		Attribute attribute = (Attribute) attributeChooser.getSelectedItem();
		AggregationType aggregation = (AggregationType) aggregationChooser.getSelectedItem();
		PointInTime pit = (PointInTime) timeChooser.getSelectedItem();
		String name = txtName.getText();
		// Only a completely empty field triggers a default; text made of spaces is passed through
		// as the name unchanged.
		if (name.isEmpty()) {
			switch(aggregation) {
				// COUNT is the only case whose default name does not read the selected attribute,
				// so the other four need an attribute to be selected.
				case COUNT:
					name = "Count of Vehicles";
				break;
				// For example SUM with an attribute named "Speed" gives the name "Sum of Speed";
				// any aggregation not listed here keeps the empty name.
				case SUM:
					name = "Sum of " + attribute.getName();
				break;
				case AVERAGE:
					name = "Average of " + attribute.getName();
				break;
				case MINIMUM:
					name = "Minimum of " + attribute.getName();
				break;
				case MAXIMUM:
					name = "Maximum of " + attribute.getName();
				break;
			}
		}
		// The factory receives the raw selections together with the panel's tracks and manager;
		// nothing is returned to the panel.
		factory.createAttribute(vehicles, name, attribute, aggregation, pit, manager);
	}



}

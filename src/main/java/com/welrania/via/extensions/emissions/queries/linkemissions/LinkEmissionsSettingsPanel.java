/*
 * Provides the controls row above the link-emissions chart: a pollutants button, a unit chooser,
 * an emission-type chooser and a scale-factor field. Each control's listener pushes its choice
 * straight into the owning LinkEmissionsAnalysis, which recomputes the table and chart. The
 * combo-box index order must match the enum mapping in the listeners. The pollutants button opens
 * a PollutantsPopup in an SPopup anchored to the button.
 */
package com.welrania.via.extensions.emissions.queries.linkemissions;

import com.welrania.utils.swing.SPopup;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.extensions.emissions.layer.EmissionsLayer;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

class LinkEmissionsSettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final LinkEmissionsAnalysis analysis;

	private final DecimalField txtFactor;

	private final JComboBox<String> emissionTypesChooser;

	private final JComboBox<String> unitChooser;

	private final JButton btnPollutants;

	/**
	 * One popup content instance is created up front and reused for every opening, so its state
	 * persists between openings.
	 */
	private PollutantsPopup dialog;

	/**
	 * Remembers the last opened popup so a second click does not stack another one while it is
	 * still visible.
	 */
	private SPopup lastPopup;


	LinkEmissionsSettingsPanel(LinkEmissionsAnalysis analysis) {
		this.analysis = analysis;


		// Starts from the analysis's current factor, which may be carried over from an earlier
		// window.
		txtFactor = new DecimalField(analysis.getScaleFactor(), 5);
		JLabel lblScaleFactor = new JLabel("Scale Factor:");

		btnPollutants = new JButton("Pollutants…");

		emissionTypesChooser = new JComboBox<String>();
		unitChooser = new JComboBox<String>();

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(btnPollutants)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(unitChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(emissionTypesChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(0, 10, Short.MAX_VALUE)
								.addComponent(lblScaleFactor)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(txtFactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(btnPollutants)
								.addComponent(unitChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(emissionTypesChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(txtFactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblScaleFactor))
						.addContainerGap()));
		setLayout(groupLayout);

		setupComponents();
	}

	private void setupComponents() {

		// Scale factor
		txtFactor.addValueChangedListener(((oldValue, newValue) -> this.analysis.setScaleFactor(newValue)));

		// Emission types
		emissionTypesChooser.addActionListener((e) -> {
			int index = emissionTypesChooser.getSelectedIndex();
			if(index == 0) {
				analysis.setEmissionType(EmissionsLayer.EmissionType.COLD_AND_WARM);
			} else if(index == 1) {
				analysis.setEmissionType(EmissionsLayer.EmissionType.COLD_ONLY);
			} else if(index == 2) {
				analysis.setEmissionType(EmissionsLayer.EmissionType.WARM_ONLY);
			}
		});
		// The listener is already attached when the items are added, so any selection event fired
		// while filling the box reaches the analysis.
		emissionTypesChooser.addItem("Cold + Warm Emissions");
		emissionTypesChooser.addItem("Cold Emissions Only");
		emissionTypesChooser.addItem("Warm Emissions Only");

		// Unit chooser
		unitChooser.addActionListener((e) -> {
			int index = unitChooser.getSelectedIndex();
			if(index == 0) {
				analysis.setCalculationType(LinkEmissionsAnalysis.CalculationType.PER_LINK);
			} else if(index == 1) {
				analysis.setCalculationType(LinkEmissionsAnalysis.CalculationType.PER_METER);
			} else if(index == 2) {
				analysis.setCalculationType(LinkEmissionsAnalysis.CalculationType.PER_VEHICLE_KM);
			}
		});
		unitChooser.addItem("total");
		unitChooser.addItem("per meter");
		unitChooser.addItem("per vehicle-km");


		// Pollutants
		dialog = new PollutantsPopup(analysis);
		btnPollutants.addActionListener(e -> {
			// While the previous popup is still showing, further clicks do nothing.
			if (lastPopup != null && lastPopup.isVisible()) {
				return;
			}

			SPopup popup = new SPopup(btnPollutants, dialog);
			popup.showPopup();
			lastPopup = popup;
		});
	}


}

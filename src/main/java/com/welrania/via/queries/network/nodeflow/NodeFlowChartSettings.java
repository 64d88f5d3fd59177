/*
 * Settings panel for the node-flow chart. It offers a text field for the vehicle count that sets
 * the maximum drawn width, a histogram toggle and a scale-factor field, and pushes each change
 * straight into the chart through listeners registered in setupComponents. The constructor only
 * lays out the widgets, and setupComponents wires them to the chart afterwards.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.utils.swing.textfields.DecimalField;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class NodeFlowChartSettings extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final int TIMESTEPS_PER_HOUR = 12;
	private static final int TIME_RESOLUTION = 300;

	private final NodeFlowSChart chart;
	private JLabel lblMaxWidthAt;
	private JTextField textField;
	private JCheckBox chckbxShowHistogram;
	private DecimalField txtScalefactor;

	/**
	 * Create the panel.
	 */
	public NodeFlowChartSettings(NodeFlowSChart chart) {
		this.chart = chart;
		setOpaque(false);

		// The tooltip font is reused to make the hint under the width field look smaller than the
		// other labels.
		Font font = UIManager.getFont("ToolTip.font");

		lblMaxWidthAt = new JLabel("Max Width at");

		textField = new JTextField();
		textField.setColumns(10);

		JLabel lblVehicles = new JLabel("vehicles");

		JLabel lblLeaveEmptyFor = new JLabel("Leave empty for automatic scaling");
		lblLeaveEmptyFor.setFont(font);

		chckbxShowHistogram = new JCheckBox("Show Histogram");
		chckbxShowHistogram.setSelected(true);

		// The field starts with the chart's current scale factor, so panel and chart agree when
		// the panel opens.
		txtScalefactor = new DecimalField(chart.getScaleFactor(), 6);

		JLabel lblScaleFactor = new JLabel("Scale Factor:");

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(
					groupLayout.createSequentialGroup().addContainerGap()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
									.addGroup(groupLayout.createSequentialGroup().addComponent(lblMaxWidthAt)
											.addPreferredGap(ComponentPlacement.RELATED)
											.addComponent(textField, GroupLayout.PREFERRED_SIZE, 80,
													GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(ComponentPlacement.RELATED).addComponent(lblVehicles)
											.addGap(18).addComponent(chckbxShowHistogram)
											.addPreferredGap(ComponentPlacement.RELATED, 175, Short.MAX_VALUE)
											.addComponent(lblScaleFactor).addPreferredGap(ComponentPlacement.RELATED)
											.addComponent(txtScalefactor, GroupLayout.PREFERRED_SIZE, 103,
													GroupLayout.PREFERRED_SIZE))
									.addComponent(lblLeaveEmptyFor))
							.addContainerGap()));
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblMaxWidthAt)
							.addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
									GroupLayout.PREFERRED_SIZE)
							.addComponent(lblVehicles).addComponent(chckbxShowHistogram)
							.addComponent(txtScalefactor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
									GroupLayout.PREFERRED_SIZE)
							.addComponent(lblScaleFactor))
					.addComponent(lblLeaveEmptyFor).addContainerGap()));
		setLayout(groupLayout);

		setupComponents();
	}

	private void setupComponents() {
		updateTimeLabels();

		// All three document events go to updateMaxWidth, so the chart is updated on every
		// keystroke or deletion, not only when the user confirms the entry.
		textField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateMaxWidth();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateMaxWidth();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateMaxWidth();
			}

		});

		// Only user actions reach the chart; the checkbox starts selected without a call to
		// setShowHistogram.
		chckbxShowHistogram.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				chart.setShowHistogram(chckbxShowHistogram.isSelected());
			}

		});

		// The chart stores the factor as a float, so the double from the field is narrowed.
		txtScalefactor.addValueChangedListener(new DecimalField.ValueChangedListener() {

			@Override
			public void valueChanged(double oldValue, double newValue) {
				chart.setScaleFactor((float) newValue);
			}

		});
	}

	/**
	 * Reads the width field after trimming whitespace. Empty text sends NaN, which the hint label
	 * presents as automatic scaling; any parsable number such as "120" sends 120.0f.
	 */
	private void updateMaxWidth() {
		String text = textField.getText().trim();
		if (text.isEmpty()) {
			chart.setMaxWidthLimit(Float.NaN);
		} else {
			try {
				float limit = Float.parseFloat(text);
				chart.setMaxWidthLimit(limit);
			} catch (NumberFormatException ex) {
			}
		}
	}

	private void updateTimeLabels() {

	}
}

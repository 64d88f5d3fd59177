/*
 * Builds a small form with two numeric fields for X and Y and one text field, each beside its
 * caption, and offers typed getters and setters over them. The no-argument constructor creates the
 * widgets and lays them out. The Label constructor runs it first and then copies the label's text
 * and coordinates in. getXField, getYField and getValueField hand out the live fields so callers
 * can attach listeners, and setEditable locks or unlocks all three at once.
 */
package com.welrania.via.layers.labels.common;

import com.welrania.via.layers.labels.data.Label;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class LabelPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel lblX;
	private final JFormattedTextField textFieldX;
	private final JLabel lblY;
	private final JFormattedTextField textFieldY;
	private final JLabel lblValue;
	private final JTextField textFieldValue;

	public LabelPanel() {
		lblX = new JLabel("X");
		
		textFieldX = new JFormattedTextField();
		textFieldX.setColumns(10);
		// Seeding with a Double gives the field a number formatter, so its value stays a Double
		// and getCoordinateX can cast it.
		textFieldX.setValue(0.0);
		
		lblY = new JLabel("Y");
		
		textFieldY = new JFormattedTextField();
		textFieldY.setColumns(10);
		textFieldY.setValue(0.0);
		
		lblValue = new JLabel("Text");
		
		textFieldValue = new JTextField();
		textFieldValue.setColumns(10);
		GroupLayout groupLayout = new GroupLayout(this);
		// Captions form a left column, and the fields share a second column that stretches up to
		// Short.MAX_VALUE, so extra panel width goes to the fields only.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblX)
						.addComponent(lblY)
						.addComponent(lblValue))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(textFieldX, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(textFieldY, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(textFieldValue, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addContainerGap())
		);
		// Each caption sits on its field's baseline, and fields are held at their preferred height
		// so rows never grow taller.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblX)
						.addComponent(textFieldX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(textFieldY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblY))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(textFieldValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblValue))
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	public LabelPanel(final Label label) {
		// The widgets must exist before the setters below touch them.
		this();

		this.setValue(label.getValue());
		this.setCoordinateX(label.getX());
		this.setCoordinateY(label.getY());
	}

	public void setValue(final String value) {
		textFieldValue.setText(value);
	}

	public void setCoordinateX(final double x) {
		textFieldX.setValue(x);
	}

	public void setCoordinateY(final double y) {
		textFieldY.setValue(y);
	}

	public String getValue() {
		return textFieldValue.getText();
	}

	public double getCoordinateX() {
		// Returns the last committed value, not text still being typed; the unboxing cast needs
		// the field to hold a Double.
		return (Double) textFieldX.getValue();
	}

	public double getCoordinateY() {
		return (Double) textFieldY.getValue();
	}

	public JTextField getXField() {
		return textFieldX;
	}

	public JTextField getYField() {
		return textFieldY;
	}

	public JTextField getValueField() {
		return textFieldValue;
	}

	public void setEditable(final boolean editable) {
		textFieldX.setEditable(editable);
		textFieldY.setEditable(editable);
		textFieldValue.setEditable(editable);
	}
}

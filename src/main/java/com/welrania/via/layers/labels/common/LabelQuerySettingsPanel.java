/*
 * Provides the shared body of a label query form: an attribute table above a row of one or two
 * buttons, whose actions subclasses attach through the listener methods. The table's rows follow
 * the layer's attribute list. They are refilled at construction, on reset and whenever the layer's
 * attribute manager reports a change, so any values typed in are replaced by defaults at those
 * moments.
 */
package com.welrania.via.layers.labels.common;

import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.attributes.LabelAttribute;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

public abstract class LabelQuerySettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	protected final LabelLayer labelLayer;

	protected final LabelTablePanel panel;
	protected final JButton leftButton;
	protected final JButton rightButton;

	public LabelQuerySettingsPanel(final LabelLayer labelLayer, final String buttonLabel) {
		// With one button the left slot is still built, from an empty caption, then hidden and
		// disabled so only the right button shows and acts.
		this(labelLayer, "", buttonLabel);
		leftButton.setVisible(false);
		leftButton.setEnabled(false);
	}

	public LabelQuerySettingsPanel(final LabelLayer labelLayer, final String leftButtonLabel, final String rightButtonLabel) {
		this.labelLayer = labelLayer;

		leftButton = new JButton(leftButtonLabel);
		rightButton = new JButton(rightButtonLabel);
		panel = new LabelTablePanel();
		panel.updateAttributes(labelLayer.getAttributesManager().getAttributes());
		// Runs after the table exists, since reset writes into it.
		reset();
		
		// Refills the table whenever attributes change, dropping values entered so far.
		this.labelLayer.getAttributesManager().addAttributesChangeListener((event) -> {
			panel.updateAttributes(this.labelLayer.getAttributesManager().getAttributes());
		});

		GroupLayout groupLayout = new GroupLayout(this);
		// A gap that may grow without limit pushes the right button to the trailing edge and
		// leaves the left one at the leading edge; the table asks for 250 pixels of width but can
		// stretch.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(leftButton)
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(rightButton)
							.addContainerGap())
						.addComponent(panel, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(rightButton)
						.addComponent(leftButton))
					.addContainerGap())
		);
		setLayout(groupLayout);
	}
	
	public void focusValueField() {
		panel.setFocus();
	}
	
	public void setValue(final String value) {
		panel.setValue(value);
	}
	
	public void setCoordinateX(final double x) {
		panel.setCoordinateX(x);
	}
	
	public void setCoordinateY(final double y) {
		panel.setCoordinateY(y);
	}
	
	public void reset() {
		panel.updateAttributes(labelLayer.getAttributesManager().getAttributes());
	}

	public void updateAttributes(final List<LabelAttribute> attributes) {
		panel.updateAttributes(attributes);
	}

	public void addActionListenerToLeftButton(final ActionListener l) {
		leftButton.addActionListener(l);
	}

	public void addActionListenerToRightButton(final ActionListener l) {
		rightButton.addActionListener(l);
	}
}

/*
 * A dialog that edits a SetupTimeAction's time window. The checkbox and the two time fields are
 * filled from the action's isEnabled, fromTime and toTime, and OK writes them back. The checkbox
 * listener keeps the label and the fields enabled only while the box is ticked. OK parses both
 * fields, stores them on the action as ints, hides the dialog and asks the action's model to
 * recalculate its extent. Cancel only hides the dialog, so the action keeps its previous values.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaResource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

class TimeSettings extends EscapeDialog {
	
	private static final long serialVersionUID = 1L;
	
	private final JTextField txtFrom;
	private final JTextField txtTo;

	public TimeSettings(final SetupTimeAction action) {
		super();
		setResizable(false);
		setIconImages(ViaResource.getWindowIcons());
		// Every control below starts enabled or disabled from this same flag, so the dialog opens
		// in a state that matches the action.
		final JCheckBox chckbxEnabled = new JCheckBox("Enable time-dependent display", action.isEnabled);
		final JLabel lblOnlyShowLayer = new JLabel("Only show layer during the following time frame:");
		lblOnlyShowLayer.setEnabled(action.isEnabled);
		txtFrom = new JTextField();
		txtFrom.setEnabled(action.isEnabled);
		// A negative fromTime means no time is set, so the field falls back to 00:00:00; the to
		// field below falls back to 24:00:00 in the same way.
		txtFrom.setText(action.fromTime >= 0 ? Time.writeTime(action.fromTime) : "00:00:00");
		txtFrom.setColumns(10);
		final JLabel labelTo = new JLabel("-");
		labelTo.setEnabled(action.isEnabled);
		txtTo = new JTextField();
		txtTo.setEnabled(action.isEnabled);
		txtTo.setText(action.toTime >= 0 ? Time.writeTime(action.toTime) : "24:00:00");
		txtTo.setColumns(10);
		final JButton btnOk = new JButton("OK");
		final JButton btnCancel = new JButton("Cancel");
		// The rows from top to bottom are the checkbox, the indented label, the from and to fields
		// joined by "-", and then Cancel and OK at the right. The time fields are fixed at 100
		// pixels wide and indented by 29.
		final GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(chckbxEnabled)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(29)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(txtFrom, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(labelTo)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(txtTo, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
								.addComponent(lblOnlyShowLayer))))
					.addContainerGap(50, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap(50, Short.MAX_VALUE)
					.addComponent(btnCancel)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnOk)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxEnabled)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblOnlyShowLayer)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(txtFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelTo)
						.addComponent(txtTo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		// Mirrors the checkbox onto the four time controls. The OK listener reads the checkbox
		// itself, not these enabled flags.
		chckbxEnabled.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				txtFrom.setEnabled(chckbxEnabled.isSelected());
				txtTo.setEnabled(chckbxEnabled.isSelected());
				labelTo.setEnabled(chckbxEnabled.isSelected());
				lblOnlyShowLayer.setEnabled(chckbxEnabled.isSelected());
			}
		});
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (chckbxEnabled.isSelected()) {
					try {
						// Both fields are parsed before anything is assigned, so a failure on the
						// second field leaves fromTime unchanged rather than half-updated.
						final double from = Time.parseTime(txtFrom.getText());
						final double to = Time.parseTime(txtTo.getText());
						action.isEnabled = true;
						// The parsed doubles are truncated to int, so a fractional part is
						// dropped; for example, 3600.7 becomes 3600.
						action.fromTime = (int)from;
						action.toTime = (int)to;
					} catch (final IllegalArgumentException ex) {
						// An unparsable entry turns time-dependent display off instead of
						// reporting an error, and the earlier fromTime and toTime stay on the
						// action.
						action.isEnabled = false;
					}
				} else {
					action.isEnabled = false;
				}
				// The model recalculates its extent on every OK, whether or not the settings
				// changed.
				setVisible(false);
				action.model.recalcExtent();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
			}
		});
		// Cancel is registered with the dialog's base class, and OK becomes the root pane's
		// default button, so pressing Enter triggers OK.
		setCancelButton(btnCancel);
		getRootPane().setDefaultButton(btnOk);
	}

	
}

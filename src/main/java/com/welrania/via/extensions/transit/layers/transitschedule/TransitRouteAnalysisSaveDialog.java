/*
 * Asks for a name and stores the given route analysis data under it in the layer's saved
 * configurations. The name field starts with the data's own name, or with a label built from its
 * routes when that name is null or blank. OK calls saveConfiguration and hides the dialog only
 * when it returns true, while Cancel hides it without saving. Saving always writes the chosen name
 * into the data before storing it.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Stores a copy of the current data under a name in the layer's configurations on OK.
 */
public class TransitRouteAnalysisSaveDialog extends EscapeDialog
{
	private static final long serialVersionUID = 1L;

	private final TransitScheduleLayer layer;
	private final TransitRouteAnalysisData data;

	private final JLabel lblAttributeName;
	private final JTextField textFieldAttributeName;
	private final JButton btnCancel;
	private final JButton btnOk;

	public TransitRouteAnalysisSaveDialog(Frame frame, TransitScheduleLayer layer, TransitRouteAnalysisData data)
	{
		super(frame);

		this.layer = layer;
		this.data = data;

		this.setTitle("Save Transit Route Analysis Configuration");

		// Null or whitespace-only names fall back to the routes label, so the field starts with a
		// usable suggestion.
		String name = data.name;
		if(name == null || name.isBlank())
			name = TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data);

		lblAttributeName = new JLabel("Name");
		textFieldAttributeName = new JTextField(name, 40);
		btnOk = new JButton("OK");
		btnCancel = new JButton("Cancel");

		// The label and field share one row, with the field able to stretch; the buttons sit
		// below, aligned to the trailing edge.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblAttributeName, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(textFieldAttributeName, 0, 200, Short.MAX_VALUE))
						.addGroup(GroupLayout.Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnOk)))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblAttributeName)
						.addComponent(textFieldAttributeName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap(0, Short.MAX_VALUE))
		);
		this.getContentPane().setLayout(groupLayout);

		setupComponents();

		// Packing before centring lets the centring use the dialog's final size.
		pack();

		SwingUtils.centerFrameOnScreen(this);
	}

	private void setupComponents()
	{
		btnCancel.addActionListener(e ->
		{
			this.setVisible(false);
		});

		// The dialog stays open when the name is refused, so it can be corrected.
		btnOk.addActionListener(e ->
		{
			if(saveConfiguration())
				this.setVisible(false);
		});

		// Enter presses OK through the root pane's default button.
		this.getRootPane().setDefaultButton(btnOk);
		this.setCancelButton(btnCancel);
	}

	/**
	 * Same rules as saving in the manage dialog: a blank name is refused, an existing name is
	 * overwritten only after the user confirms, and a new name stores a clone of the data.
	 */
	private boolean saveConfiguration()
	{
		// Surrounding blanks are trimmed, so " Peak " and "Peak" are the same key.
		String name = textFieldAttributeName.getText().trim();
		if(name.isBlank())
		{
			JOptionPane.showMessageDialog(this, "Configuration name cannot be empty.", "Invalid name", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Keys are compared exactly after trimming, so "Peak" and "peak" are two configurations.
		TransitRouteAnalysisData existingConfiguration = layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.get(name);
		if(existingConfiguration != null)
		{
			int result = JOptionPane.showConfirmDialog(this, "There exists already a configuration with this name. Overwrite it?", "Configuration already exists", JOptionPane.YES_NO_OPTION);
			if(JOptionPane.YES_OPTION == result)
			{
				// The stored object keeps its place in the insertion-ordered map and takes on the
				// data's settings.
				data.name = name;
				existingConfiguration.applySettings(data);
				return true;
			}
			// Answering No or closing the question returns false, which leaves the dialog open for
			// another name.
			return false;
		}

		// A clone is stored rather than the data itself, and the data also keeps the chosen name.
		data.name = name;
		layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.put(name, data.clone());
		return true;
	}
}

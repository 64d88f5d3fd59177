/*
 * Lets the user pick one stored transit route analysis configuration from a combo box and copy its
 * settings into the live analysis data passed in. The combo is filled from the display settings'
 * configuration map in the constructor, so it shows the map as it was at that moment. OK applies
 * the selection and hides the dialog, while Cancel only hides it.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class TransitRouteAnalysisLoadDialog extends EscapeDialog
{
	private static final long serialVersionUID = 1L;

	private final TransitScheduleLayer layer;
	private final TransitRouteAnalysisData data;
	
	private final JLabel lblAttributeName;
	private final JComboBox<Wrapper> comboBox;
	private final JButton btnCancel;
	private final JButton btnOk;
	
	private final DefaultTableModel tableModel;

	public TransitRouteAnalysisLoadDialog(Frame frame, TransitScheduleLayer layer, TransitRouteAnalysisData data)
	{
		super(frame);
		
		this.layer = layer;
		this.data = data;
		
		this.setTitle("Load Transit Route Analysis Configuration");
		
		String name = data.name;
		if(name == null || name.isBlank())
			name = TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data);

		lblAttributeName = new JLabel("Configurations");
		btnOk = new JButton("OK");
		btnCancel = new JButton("Cancel");
		
		tableModel = new DefaultTableModel();
		tableModel.addColumn("Configurations", this.layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.keySet().toArray());
		
		comboBox = new JComboBox<>();
		
		// Each stored configuration is wrapped so the combo shows its name, and the combo's order
		// follows the iteration order of the map's values().
		this.layer.getDisplaySettingsData().transitRouteAnalysisConfigurations.values().stream().forEach(c -> {comboBox.addItem(new Wrapper(c));});
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblAttributeName, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(comboBox, 0, 200, Short.MAX_VALUE))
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
						.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap(0, Short.MAX_VALUE))
		);
		this.getContentPane().setLayout(groupLayout);

		setupComponents();
		
		// pack sizes the dialog to its contents, and it is then centered on screen. A caller may
		// still move it afterwards, as TransitRouteAnalysisDialog does with saved window state.
		pack();
		
		SwingUtils.centerFrameOnScreen(this);
	}
	
	private void setupComponents()
	{
		btnCancel.addActionListener(e -> 
		{
			this.setVisible(false);
		});

		btnOk.addActionListener(e -> 
		{
			// The selection is applied before hiding, so the caller sees the updated data once
			// setVisible returns and can refresh from it.
			loadConfiguration();
			this.setVisible(false);
		});

		// Enter triggers OK through the root pane's default button, and Cancel is registered with
		// EscapeDialog.
		this.getRootPane().setDefaultButton(btnOk);
		this.setCancelButton(btnCancel);
	}
	
	private void loadConfiguration()
	{
		// getSelectedItem is null when the map was empty and the combo has no items, and nothing
		// is applied then. Otherwise applySettings is called on the live data with the stored
		// configuration as its argument.
		Wrapper wrapper = (Wrapper)comboBox.getSelectedItem();
		if(wrapper != null)
			data.applySettings(wrapper.data);
	}
	
	/**
	 * Adapts a stored configuration for the combo box, whose default renderer shows toString, that
	 * is the configuration's name.
	 */
	private static class Wrapper
	{
		TransitRouteAnalysisData data;
		
		public Wrapper(TransitRouteAnalysisData data)
		{
			this.data = data;
		}
		
		@Override
		public String toString()
		{
			return data.name;
		}
	}
}

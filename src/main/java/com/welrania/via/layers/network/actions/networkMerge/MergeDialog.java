/*
 * Lets the user pick a second network dataset and two id prefixes, then runs NetworkMerger with
 * them when confirmed. The constructor builds the labels, combo box, text fields and buttons and
 * arranges them with a GroupLayout. setupComponents then hands the two buttons to the EscapeDialog
 * setters and fills the combo with every NetworkDataset the model's data manager returns. handleOk
 * hides the dialog and merges the chosen dataset into the layer given at construction, while
 * handleCancel only hides it.
 */
package com.welrania.via.layers.network.actions.networkMerge;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaModel;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.mapping.option.Option;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

class MergeDialog extends EscapeDialog 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Layer whose current network is the "existing" side of the merge and which receives the
	 * merged result.
	 */
	private final NetworkLayerImpl layer;
	private final ViaModel model;
	/**
	 * Prefix for the layer's own node and link ids, passed to NetworkMerger as prefix1.
	 */
	private JTextField prefix1text;
	/**
	 * Prefix for the chosen other network's ids, passed as prefix2.
	 */
	private JTextField prefix2text;
	private JButton btnMergeNetworks;
	private JButton btnCancel;
	/**
	 * Each item wraps one NetworkDataset under its name; handleOk casts the selection back to this
	 * type.
	 */
	private JComboBox<Option<NetworkDataset>> comboBox;

	public MergeDialog(NetworkLayerImpl layer, ViaModel model)
	{
		this.layer = layer;
		this.model = model;
		
		setTitle("Merge Networks");
		
		JLabel lblAddAnotherNetwork = new JLabel( "Add another network on top of this network" );

		JLabel lblOtherNetwork = new JLabel("Other Network:");
		
		comboBox = new JComboBox<>();
		
		JLabel lblPrefixForExisting = new JLabel("Prefix for existing network:");
		
		JLabel lblPrefixForMerged = new JLabel("Prefix for merged network:");
		
		prefix1text = new JTextField();
		prefix1text.setColumns(10);
		
		prefix2text = new JTextField();
		prefix2text.setColumns(10);
		
		// Line wrap lets the long hint break within the width set by the other rows instead of
		// widening the dialog.
		JXLabel lblLinksAndNodes = new JXLabel("Links and nodes ids will be prefixed with the above strings to prevent id conflicts.");
		lblLinksAndNodes.setFont(UIManager.getFont("ToolTip.font"));
		lblLinksAndNodes.setLineWrap(true);
		
		btnMergeNetworks = new JButton("Merge Networks");
		btnCancel = new JButton("Cancel");
		// Horizontally everything sits in one column between container gaps; the two prefix labels
		// share a sub-column, so both text fields start at the same x, 10 px after the longer
		// label.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(lblLinksAndNodes, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
							.addComponent(lblAddAnotherNetwork, GroupLayout.DEFAULT_SIZE, 386, Short.MAX_VALUE)
							.addGroup(groupLayout.createSequentialGroup()
								.addComponent(lblOtherNetwork)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(groupLayout.createSequentialGroup()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(lblPrefixForExisting)
									.addComponent(lblPrefixForMerged))
								.addGap(10)
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(prefix2text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
									.addComponent(prefix1text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnMergeNetworks)))
					.addContainerGap())
		);
		// Vertically the gap before the buttons prefers 91 px but may grow without limit, so extra
		// height pushes the buttons to the bottom.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblAddAnotherNetwork)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblOtherNetwork)
						.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPrefixForExisting)
						.addComponent(prefix1text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPrefixForMerged)
						.addComponent(prefix2text, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblLinksAndNodes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED, 91, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnMergeNetworks)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		
		
		// Runs before pack, so the combo already holds its items and its preferred width, taken
		// from the longest name, counts towards the packed size.
		setupComponents();
		pack();
	}
		
	private void setupComponents() 
	{		
		setOkButton(btnMergeNetworks);
		setCancelButton(btnCancel);

		// No filtering, so the list can include the layer's own dataset.
		for (NetworkDataset nds : model.getDataManager().getAllDataSetsForClass(NetworkDataset.class)) 
		{
			comboBox.addItem(new Option<>(null, nds.getName(), nds));
		}
	}

	@Override
	public void handleCancel() 
	{
		super.handleCancel();
		setVisible( false );
	}

	@Override
	public void handleOk() 
	{
		// Hiding first means any error message from the merge appears with this dialog already off
		// screen.
		super.handleOk();
		setVisible( false );
		
		@SuppressWarnings( "unchecked" )
		Option<NetworkDataset> chosen = (Option<NetworkDataset>)comboBox.getSelectedItem();
		
		// Prefix texts go through exactly as typed; an empty field makes NetworkMerger keep that
		// side's ids unchanged.
		NetworkMerger.mergeNetworks(layer, prefix1text.getText(), chosen.get().getNetwork(), prefix2text.getText());
	}
}

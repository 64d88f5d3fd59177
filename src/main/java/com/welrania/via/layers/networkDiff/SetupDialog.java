/*
 * Lets the user pick, for sides A and B, a network layer, one of its numeric link attributes and a
 * factor, and writes them into a NetworkDiffLayer. showDialog fills both network choosers from the
 * model and preselects the layer's current settings. Selecting a network fires that side's
 * AttributeSetter, which refills the matching attribute chooser, so attributes can only be
 * preselected after the network is. handleOk reads the choices back through the wrapper objects
 * and hands all six values to setAttributes together. The window position is saved on OK and
 * restored on show under one shared key.
 */
package com.welrania.via.layers.networkDiff;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.TitledBorder;

class SetupDialog extends EscapeDialog {
	
	/**
	 * The layer being configured; initComponents reads its fields and handleOk writes them back.
	 */
	private final NetworkDiffLayer layer;
	/**
	 * Attribute choosers hold only numeric attributes of their side's selected network, refilled
	 * by AttributeSetter.
	 */
	private JComboBox<NumericLinkAttributeProviderWrapper> attributeChooserB;
	/**
	 * Both network choosers hold the same wrapper instances, one per network layer in the model.
	 */
	private JComboBox<NetworkLayerWrapper> networkChooserB;
	private JComboBox<NumericLinkAttributeProviderWrapper> attributeChooserA;
	private JComboBox<NetworkLayerWrapper> networkChooserA;
	private JButton btnOk;
	private DecimalField txtFactorA;
	private DecimalField txtFactorB;

	
	/**
	 * Create the dialog.
	 */
	public SetupDialog(NetworkDiffLayer layer) {
		this.layer = layer;
		setTitle("Setup Difference Network");
		btnOk = new JButton("OK");

		JButton btnCancel = new JButton("Cancel");
		
		JPanel panelA = new JPanel();
		panelA.setBorder(new TitledBorder(null, "First value (A)", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JPanel panelB = new JPanel();
		panelB.setBorder(new TitledBorder(null, "Second value (B)", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		
		JLabel lblAbsoluteDifference = new JLabel("Absolute Difference:");
		
		JLabel lblRelativeDifference = new JLabel("Relative Difference:");
		
		// These labels only show the two formulas to the user; the dialog computes neither.
		JLabel lblAB = new JLabel("B - A");
		
		JLabel lblaB = new JLabel("(B - A) / A");
		// The outer layout stacks panel A, panel B, the two formula rows and the button row; the
		// panels stretch horizontally from a 638-pixel preferred width.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(panelB, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 638, Short.MAX_VALUE)
						.addComponent(panelA, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 638, Short.MAX_VALUE)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblAbsoluteDifference)
								.addComponent(lblRelativeDifference))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblaB)
								.addComponent(lblAB))))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(panelA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panelB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAbsoluteDifference)
						.addComponent(lblAB))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblRelativeDifference)
						.addComponent(lblaB))
					.addPreferredGap(ComponentPlacement.UNRELATED, 10, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		
		JLabel lblNetworkLayer_1 = new JLabel("Network Layer:");
		
		JLabel lblAttribute_1 = new JLabel("Attribute:");
		
		networkChooserB = new JComboBox<NetworkLayerWrapper>();
		
		attributeChooserB = new JComboBox<NumericLinkAttributeProviderWrapper>();
		
		JLabel lblFactor_1 = new JLabel("Factor:");
		
		// Starts at 1; initComponents overwrites it with layer.factorB before the dialog is shown.
		txtFactorB = new DecimalField(1d, 5);
		GroupLayout gl_panelB = new GroupLayout(panelB);
		gl_panelB.setHorizontalGroup(
			gl_panelB.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panelB.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panelB.createParallelGroup(Alignment.LEADING)
						.addComponent(lblNetworkLayer_1)
						.addComponent(lblAttribute_1)
						.addComponent(lblFactor_1))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_panelB.createParallelGroup(Alignment.LEADING)
						.addComponent(txtFactorB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(attributeChooserB, 0, 100, Short.MAX_VALUE)
						.addComponent(networkChooserB, 0, 100, Short.MAX_VALUE))
					.addContainerGap())
		);
		gl_panelB.setVerticalGroup(
			gl_panelB.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panelB.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panelB.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNetworkLayer_1)
						.addComponent(networkChooserB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panelB.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAttribute_1)
						.addComponent(attributeChooserB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panelB.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFactor_1)
						.addComponent(txtFactorB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		panelB.setLayout(gl_panelB);
		
		JLabel lblNetworkLayer = new JLabel("Network Layer:");
		
		JLabel lblAttribute = new JLabel("Attribute:");
		
		networkChooserA = new JComboBox<NetworkLayerWrapper>();
		
		attributeChooserA = new JComboBox<NumericLinkAttributeProviderWrapper>();
		
		JLabel lblFactor = new JLabel("Factor:");
		
		txtFactorA = new DecimalField(1d, 5);
		
		GroupLayout gl_panelA = new GroupLayout(panelA);
		gl_panelA.setHorizontalGroup(
			gl_panelA.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panelA.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panelA.createParallelGroup(Alignment.LEADING)
						.addComponent(lblNetworkLayer)
						.addComponent(lblAttribute)
						.addComponent(lblFactor))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_panelA.createParallelGroup(Alignment.LEADING)
						.addComponent(txtFactorA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(attributeChooserA, 0, 100, Short.MAX_VALUE)
						.addComponent(networkChooserA, 0, 100, Short.MAX_VALUE))
					.addContainerGap())
		);
		gl_panelA.setVerticalGroup(
			gl_panelA.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panelA.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panelA.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNetworkLayer)
						.addComponent(networkChooserA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panelA.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAttribute)
						.addComponent(attributeChooserA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panelA.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFactor)
						.addComponent(txtFactorA, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		panelA.setLayout(gl_panelA);
		getContentPane().setLayout(groupLayout);

		
		setOkButton(btnOk);
		setCancelButton(btnCancel);
		// Runs last because the listeners it adds refer to choosers created above.
		setupComponents();
	}
	
	/**
	 * Each network chooser is tied only to its own attribute chooser, so changing side A's network
	 * never touches side B's attributes.
	 */
	private void setupComponents() {
		networkChooserA.addActionListener(new AttributeSetter(networkChooserA,
				attributeChooserA, layer));
		networkChooserB.addActionListener(new AttributeSetter(networkChooserB,
				attributeChooserB, layer));
	}
	
	private void initComponents(ViaModel model) {
		// first find all network layers
		networkChooserA.removeAllItems();
		networkChooserB.removeAllItems();
		// Clearing first lets showDialog run repeatedly without duplicate entries; in a Swing
		// combo box the first added item becomes the selection, which fires AttributeSetter and
		// fills that side's attributes.
		for (NetworkLayerImpl layer : model.getAllLayers(NetworkLayerImpl.class)) {
			// One wrapper is shared by both choosers, so the identity search below can scan
			// chooser A alone and still select in chooser B.
			NetworkLayerWrapper wrapper = new NetworkLayerWrapper(layer);
			networkChooserA.addItem(wrapper);
			networkChooserB.addItem(wrapper);
		}

		// If the stored network is not among the model's layers, that chooser keeps its first
		// entry selected.
		final int n = networkChooserA.getItemCount();
		for (int i = 0; i < n; i++) {
			NetworkLayerWrapper wrapper = networkChooserA.getItemAt(i);
			if (wrapper.layer == layer.networkA){
				// A changed selection fires this side's AttributeSetter, so attributeChooserA
				// lists the stored network's attributes before the attribute search below runs.
				networkChooserA.setSelectedItem(wrapper);
			}
			if (wrapper.layer == layer.networkB){
				networkChooserB.setSelectedItem(wrapper);
			}
		}

		// also select the correct attribute
		final int n1 = attributeChooserA.getItemCount();
		// Attributes are matched by identity with the stored provider; if none matches, for
		// example because the stored network was not found, the chooser keeps its first attribute.
		for (int i = 0; i < n1; i++) {
			NumericLinkAttributeProviderWrapper wrapper = attributeChooserA.getItemAt(i);
			if (wrapper.provider == layer.attributeA) {
				attributeChooserA.setSelectedItem(wrapper);
				break;
			}
		}
		final int n2 = attributeChooserB.getItemCount();
		for (int i = 0; i < n2; i++) {
			NumericLinkAttributeProviderWrapper wrapper = attributeChooserB.getItemAt(i);
			if (wrapper.provider == layer.attributeB) {
				attributeChooserB.setSelectedItem(wrapper);
				break;
			}
		}
		
		// Factors do not depend on the choosers and are simply copied in.
		txtFactorA.setValue(layer.factorA);
		txtFactorB.setValue(layer.factorB);
	}
	
	@Override
	public void handleOk() {
		super.handleOk();
		// OK is disabled while the settings are applied and re-enabled just before the dialog
		// hides.
		btnOk.setEnabled(false);
		
		// Uses the same key as loadWindowState in showDialog, so the dialog reopens where it was
		// closed with OK; Cancel does not save the position.
		WindowPosition.saveWindowState("networkDiff:setup", this);
		
		Object item = networkChooserA.getSelectedItem();
		// An empty chooser gives a null selection, and the instanceof test turns that into a null
		// network instead of a ClassCastException.
		NetworkLayerImpl networkA = item instanceof NetworkLayerWrapper ? ((NetworkLayerWrapper)item).layer : null;
		item = attributeChooserA.getSelectedItem();
		// A network with no numeric attributes leaves this chooser empty, so attributeA becomes
		// null.
		NumericLinkAttribute attributeA = item instanceof NumericLinkAttributeProviderWrapper ? ((NumericLinkAttributeProviderWrapper)item).provider : null;
		double factorA = txtFactorA.getValue();
		
		item = networkChooserB.getSelectedItem();
		NetworkLayerImpl networkB = item instanceof NetworkLayerWrapper ? ((NetworkLayerWrapper)item).layer : null;
		item = attributeChooserB.getSelectedItem();
		NumericLinkAttribute attributeB = item instanceof NumericLinkAttributeProviderWrapper ? ((NumericLinkAttributeProviderWrapper)item).provider : null;
		double factorB = txtFactorB.getValue();
		
		// All six values go in one call, so the layer is never left with side A updated and side B
		// not.
		layer.setAttributes(networkA, attributeA, factorA, networkB, attributeB, factorB);
		
		btnOk.setEnabled(true);
		setVisible(false);
	}
	
	@Override
	public void handleCancel() {
		super.handleCancel();
		// Cancel only hides the dialog; the layer's fields are untouched, and the next showDialog
		// reloads the choosers from them anyway.
		setVisible(false);
	}
	
	/**
	 * Fills the choosers from the given model before packing, so the dialog is sized to their
	 * contents, then applies the saved window state.
	 */
	public void showDialog(ViaModel model) {
		initComponents(model);
		pack();
		WindowPosition.loadWindowState("networkDiff:setup", this);
		setVisible(true);
	}
	
	/**
	 * Lets a network chooser show the layer name through toString while keeping the layer
	 * reference for identity matching.
	 */
	static class NetworkLayerWrapper {
		
		NetworkLayerImpl layer;
		NetworkLayerWrapper(NetworkLayerImpl layer) {
			this.layer = layer;
		}
		
		public String toString() {
			return layer.getName();
		}
	}
	
	/**
	 * Same role as NetworkLayerWrapper for attributes; handleOk unwraps the provider field to get
	 * the chosen NumericLinkAttribute.
	 */
	private static class NumericLinkAttributeProviderWrapper {
		
		final NumericLinkAttribute provider;
		
		NumericLinkAttributeProviderWrapper(NumericLinkAttribute provider) {
			this.provider = provider;
		}

		public String toString() {
			return provider.getName();
		}
	}
	
	/**
	 * Refills one attribute chooser each time its network chooser fires an action event.
	 */
	private static class AttributeSetter implements ActionListener {
		
		private final JComboBox<NetworkLayerWrapper> networkChooser;
		private final JComboBox<NumericLinkAttributeProviderWrapper> attributeChooser;
		private final NetworkDiffLayer layer;
		
		AttributeSetter(final JComboBox<NetworkLayerWrapper> networkChooser,
						final JComboBox<NumericLinkAttributeProviderWrapper> attributeChooser,
						final NetworkDiffLayer layer) {
			this.networkChooser = networkChooser;
			this.attributeChooser = attributeChooser;
			this.layer = layer;
		}
		
		public void actionPerformed(ActionEvent e) {
			// Clearing drops the previous network's attributes, so switching networks loses the
			// earlier attribute choice; a selection that is not a wrapper, such as null after the
			// chooser is emptied, leaves the attribute chooser empty.
			attributeChooser.removeAllItems();
			Object item = networkChooser.getSelectedItem();
			if (item instanceof NetworkLayerWrapper) {
				final NetworkLayerImpl layer = ((NetworkLayerWrapper)item).layer;
				for (LinkAttribute attribute : layer.getLinkAttributes()) {
					// Only numeric attributes are listed, matching the NumericLinkAttribute type
					// handleOk passes on; the first one added becomes the selection.
					if (attribute instanceof NumericLinkAttribute) {
						attributeChooser.addItem(new NumericLinkAttributeProviderWrapper((NumericLinkAttribute) attribute));
					}
				}
			}
		}
	}
}

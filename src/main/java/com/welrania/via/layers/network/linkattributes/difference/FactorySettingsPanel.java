/*
 * Swing panel for defining a difference. For each side, the user picks a network layer, one of its
 * numeric link attributes and a factor, then enters a name. Choosing a network refills that side's
 * attribute list. The Create Attribute button builds an AttributeDifference from the current
 * choices and hands it to the factory, which adds the resulting attributes to the manager. The
 * button is disabled while creating and re-enabled on the event thread after a pause.
 */
package com.welrania.via.layers.network.linkattributes.difference;

import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

class FactorySettingsPanel extends JPanel {
	private ViaModel model;
	private JTextField nameField;
	private JComboBox<NetworkLayer> networkAChooser;
	private JComboBox<NumericLinkAttribute> attributeAChooser;
	private JComboBox<NetworkLayer> networkBChooser;
	private JComboBox<NumericLinkAttribute> attributeBChooser;
	private JButton btnCreateAttribute;
	private DecimalField factorAField;
	private DecimalField factorBField;

	FactorySettingsPanel(ViaModel model, AttributesManager manager,
			DifferenceLinkAttributeFactory factory) {
		this.model = model;
		JLabel lblName = new JLabel("Name for Difference:");

		// Default base name. The factory appends a suffix for each attribute it creates, so the
		// defaults become Difference (abs.) and Difference (rel.).
		nameField = new JTextField("Difference");
		nameField.setColumns(10);

		JXLabel lblDescription = new JXLabel(
				"Calculate the difference between two attributes.");
		lblDescription.setLineWrap(true);
		lblDescription.setFont(UIManager.getFont("ToolTip.font"));

		JLabel lblAttributeA = new JLabel("Attribute A:");

		networkAChooser = new JComboBox<>();

		attributeAChooser = new JComboBox<>();

		JLabel lblAttributeB = new JLabel("Attribute B:");

		networkBChooser = new JComboBox<>();

		attributeBChooser = new JComboBox<>();

		btnCreateAttribute = new JButton("Create Attribute");

		JLabel lblFactor = new JLabel("Factor:");

		// Both factors start at 1.0, so an untouched form produces B minus A with no scaling.
		factorAField = new DecimalField(1.0, 6);

		JLabel lblFactor_1 = new JLabel("Factor:");

		factorBField = new DecimalField(1.0, 6);
		GroupLayout groupLayout = new GroupLayout(this);
		// Despite the deepening indentation, every call that follows a closing parenthesis
		// attaches to the outer leading parallel group. Each row therefore starts at the left
		// edge: description, label plus network chooser, attribute chooser, and label plus factor
		// field for side A, then the same for side B, then the name label, name field and button.
		// Network choosers prefer 153 and 155 and stretch without limit. Attribute choosers and
		// the name field prefer 232. Factor fields are fixed at 80. Attribute chooser B is
		// trailing-aligned.
		groupLayout.setHorizontalGroup(
				groupLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(lblDescription, GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(
						groupLayout
						.createSequentialGroup()
						.addComponent(lblAttributeA)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(networkAChooser, 0, 153, Short.MAX_VALUE))
						.addComponent(attributeAChooser, 0, 232, Short.MAX_VALUE)
						.addGroup(
								groupLayout
								.createSequentialGroup()
								.addComponent(lblFactor)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(factorAField, GroupLayout.PREFERRED_SIZE,
										80, GroupLayout.PREFERRED_SIZE)
										.addContainerGap())
										.addGroup(
												groupLayout
												.createSequentialGroup()
												.addComponent(lblAttributeB)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(networkBChooser, 0, 155, Short.MAX_VALUE))
												.addComponent(attributeBChooser, GroupLayout.Alignment.TRAILING, 0, 232, Short.MAX_VALUE)
												.addGroup(
														groupLayout
														.createSequentialGroup()
														.addComponent(lblFactor_1)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(factorBField, GroupLayout.PREFERRED_SIZE,
																80, GroupLayout.PREFERRED_SIZE)
																.addContainerGap(1, Short.MAX_VALUE))
																.addComponent(lblName)
																.addComponent(nameField, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE)
																.addGroup(
																		groupLayout
																		.createSequentialGroup()
																		.addComponent(btnCreateAttribute)
																		.addContainerGap()));
		// The vertical layout is a single top-to-bottom sequence. Each label and its control sit
		// in a baseline-aligned parallel group so their text lines up, and an unrelated gap
		// separates the description from the first row.
		groupLayout.setVerticalGroup(
				groupLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						groupLayout
						.createSequentialGroup()
						.addComponent(lblDescription,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
										groupLayout
										.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(lblAttributeA)
										.addComponent(networkAChooser,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
												.addComponent(attributeAChooser,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addGroup(
																groupLayout
																.createParallelGroup(GroupLayout.Alignment.BASELINE)
																.addComponent(lblFactor)
																.addComponent(factorAField,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				groupLayout
																				.createParallelGroup(GroupLayout.Alignment.BASELINE)
																				.addComponent(lblAttributeB)
																				.addComponent(networkBChooser,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE))
																						.addComponent(attributeBChooser,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																								.addGroup(
																										groupLayout
																										.createParallelGroup(GroupLayout.Alignment.BASELINE)
																										.addComponent(lblFactor_1)
																										.addComponent(factorBField,
																												GroupLayout.PREFERRED_SIZE,
																												GroupLayout.DEFAULT_SIZE,
																												GroupLayout.PREFERRED_SIZE))
																												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																												.addComponent(lblName)
																												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																												.addComponent(nameField,
																														GroupLayout.PREFERRED_SIZE,
																														GroupLayout.DEFAULT_SIZE,
																														GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																																.addComponent(btnCreateAttribute)));
		setLayout(groupLayout);

		// Runs after the layout is set, when every control exists. Filling the choosers here
		// triggers the listeners that setupComponents registers before adding any item.
		setupComponents(model, manager, factory);
	}

	private void setupComponents(ViaModel model,
			AttributesManager<?> manager, DifferenceLinkAttributeFactory factory) {
		// Each renderer shows the item's name rather than its toString. The casts hold because
		// each combo only receives items of its declared type.
		networkAChooser.setRenderer(new NameListCellRenderer(
				item -> ((NetworkLayer) item).getName()));
		attributeAChooser.setRenderer(new NameListCellRenderer(
				item -> ((NumericLinkAttribute) item).getName()));

		networkBChooser.setRenderer(new NameListCellRenderer(
				item -> ((NetworkLayer) item).getName()));
		attributeBChooser.setRenderer(new NameListCellRenderer(
				item -> ((NumericLinkAttribute) item).getName()));

		// Listeners are added before any item. That way the first addItem, which makes that item
		// the selection, already fills the matching attribute chooser.
		networkAChooser.addActionListener(e -> reloadAttributes(networkAChooser,
				attributeAChooser));
		networkBChooser.addActionListener(e -> reloadAttributes(networkBChooser,
				attributeBChooser));

		// The layer owning the manager, if there is one, is added first so it is preselected on
		// both sides. For any other manager this is null, and each list starts with the model's
		// first network layer instead.
		NetworkLayer thisLayer = manager instanceof NetworkLinksAttributesManager ?
				((NetworkLinksAttributesManager)manager).getLayer() : null;
				if (thisLayer != null) {
					networkAChooser.addItem(thisLayer);
					networkBChooser.addItem(thisLayer);
				}

				for (NetworkLayer layer : model
						.getAllLayers(NetworkLayerImpl.class)) {
					// The identity check keeps the owning layer from being listed twice, since the
					// model's list also contains it.
					if (layer != thisLayer) {
						networkAChooser.addItem(layer);

						networkBChooser.addItem(layer);
					}
				}

				btnCreateAttribute.addActionListener(e -> createAttribute(manager, factory));
	}

	private void reloadAttributes(JComboBox<NetworkLayer> networkChooser,
			JComboBox<NumericLinkAttribute> attributeChooser) {
		// Runs on each selection event of a network chooser and rebuilds the paired attribute list
		// from the selected layer.
		NetworkLayer layer = (NetworkLayer) networkChooser.getSelectedItem();

		// Old entries are cleared first so attributes of the previous layer never remain. Only
		// numeric attributes are offered, because the difference multiplies and subtracts values.
		attributeChooser.removeAllItems();
		for (LinkAttribute attribute : layer.getLinkAttributesManager()
				.getAttributes()) {
			if (attribute instanceof NumericLinkAttribute) {
				attributeChooser.addItem((NumericLinkAttribute) attribute);
			}
		}
	}

	private void createAttribute(AttributesManager manager, DifferenceLinkAttributeFactory factory) {
		// Without an attribute chosen on both sides there is nothing to create; the button stays
		// enabled.
		if (attributeAChooser.getSelectedItem() == null || attributeBChooser.getSelectedItem() == null)
			return;

		// Disabled before the work, so further clicks during creation and the pause below do not
		// add more attribute pairs.
		btnCreateAttribute.setEnabled(false);

		NetworkLayer networkA = (NetworkLayer) networkAChooser
				.getSelectedItem();
		NumericLinkAttribute attributeA = (NumericLinkAttribute) attributeAChooser
				.getSelectedItem();
		// Factors are read once at click time and stored in the difference, so editing the fields
		// later does not change attributes already created.
		double factorA = factorAField.getValue();

		NetworkLayer networkB = (NetworkLayer) networkBChooser
				.getSelectedItem();
		NumericLinkAttribute attributeB = (NumericLinkAttribute) attributeBChooser
				.getSelectedItem();
		double factorB = factorBField.getValue();

		// The constructor reads the UUIDs right away; both attributes are chosen here, and so are
		// the networks they were listed from.
		AttributeDifference difference = new AttributeDifference(model,
				networkA, attributeA, factorA, networkB, attributeB, factorB);

		// The text is passed on unchanged. An empty field gives attributes named just (abs.) and
		// (rel.), each with its leading space.
		String name = nameField.getText();
		factory.createAttribute(difference, name, manager);

		// re-enable the button after a short delay
		new Thread(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				// An interrupted wait is only printed, and the button is still re-enabled
				// afterwards.
				e.printStackTrace();
			}
			SwingUtilities.invokeLater(() -> btnCreateAttribute
					.setEnabled(true));
		}).start();
	}
}

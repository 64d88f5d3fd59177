/*
 * A settings panel for creating time-dependent link attributes from an events dataset. The user
 * picks a dataset and types an identifier, and the factory builds the attributes when the button
 * is pressed. When the panel is built, the combo box is filled from the model's data manager with
 * every EventsDataset registered at that moment, so datasets added later do not appear. The button
 * passes the chosen dataset, the attributes manager and the identifier text to
 * DynamicLinkAttributeFactory.createFromEvents.
 */
package com.welrania.via.layers.network.linkattributes.dynamic;

import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.events.EventsDatasetImpl;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

class FactorySettingsPanel extends JPanel {

	private JLabel fromEventsSelector;

	private JComboBox<EventsDataset> eventsChooser;

	private final JButton btnCreateAttributes;

	private final EventsDataset selectEventsItem;

	private final JLabel lblIdentifier;

	private final JTextField txtIdentifier;

	public FactorySettingsPanel(final ViaModel model, final AttributesManager<?> manager, final DynamicLinkAttributeFactory factory) {

		// A named placeholder dataset; createAttributes compares the selection against it by
		// identity so that choosing it triggers no creation.
		selectEventsItem = new EventsDatasetImpl("Select Events-File\u2026", model);
		selectEventsItem.setName("Select Events-File\u2026");

		JXLabel lblDescription = new JXLabel(
				"Provides time-dependent link attributes like volumes or average speeds.");
		// Wrapping lets the description take several lines instead of widening the panel to fit
		// its full text.
		lblDescription.setLineWrap(true);
		lblDescription.setFont(UIManager.getFont("ToolTip.font"));

		fromEventsSelector = new JLabel("Load from Events");

		eventsChooser = new JComboBox<>();

		lblIdentifier = new JLabel("Identifier");
		txtIdentifier = new JTextField("");

		btnCreateAttributes = new JButton("Create Attributes");
		GroupLayout groupLayout = new GroupLayout(this);
		// Horizontally, the description stretches to the full width. The combo box is indented by
		// a 29-pixel gap, prefers 421 pixels and can grow, and the identifier label and field
		// share a row.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblDescription, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(fromEventsSelector)
						.addGroup(groupLayout.createSequentialGroup().addGap(29)
								.addComponent(eventsChooser, 0, 421, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(lblIdentifier)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(txtIdentifier))
						.addComponent(btnCreateAttributes)
				);
		// Vertically, the components stack in order, and the identifier label and field are
		// aligned on their text baseline.
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(lblDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(fromEventsSelector)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(eventsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblIdentifier)
										.addComponent(txtIdentifier))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(btnCreateAttributes))
				   );

		setLayout(groupLayout);
		setupComponents(model,factory,manager);
	}

	private void setupComponents(final ViaModel model, final DynamicLinkAttributeFactory factory,final AttributesManager<?> manager) {

		// The renderer shows each dataset by its name and maps a null item to a null label.
		eventsChooser.setRenderer(new NameListCellRenderer((item) -> item == null ? null : ((EventsDataset) item).getName()));

		// The list is filled only once, here, from the datasets the model knows at setup time.
		for (EventsDataset eds : model.getDataManager().getAllDataSetsForClass(EventsDataset.class)) {
			eventsChooser.addItem(eds);
		}

		btnCreateAttributes.addActionListener(e -> {
			createAttributes(factory, manager);
		});

	}

	private void createAttributes(final DynamicLinkAttributeFactory factory,final AttributesManager<?> manager) {

		// The button is disabled before the factory is called, so further clicks start no second
		// creation from this panel.
		btnCreateAttributes.setEnabled(false);

		EventsDataset eds = (EventsDataset) eventsChooser.getSelectedItem();
		// A null selection (empty box) and the placeholder item are both skipped silently. The
		// identifier is passed exactly as typed, even when empty.
		if (eds != null && eds != selectEventsItem) {
			factory.createFromEvents(eds, manager, txtIdentifier.getText());
		}

	}

}

package com.welrania.via.gui.setupdialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The properties of a setup dialog: a list of the property names on the left and, on the right,
 * the {@link PropertyPanel} of the property chosen in the list. The first property added is shown
 * first.
 */
public class PropertiesPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion-ordered, so dispose visits the properties in the order they were added.
	 */
	private final Map<String, PropertyPanel> properties = new LinkedHashMap<>();
	private final DefaultListModel<String> names = new DefaultListModel<>();
	private final JList<String> propertyList = new JList<>(names);
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);

	public PropertiesPanel() {
		super(new BorderLayout(5, 0));
		setOpaque(false);
		cardPanel.setOpaque(false);
		propertyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		propertyList.addListSelectionListener(e -> {
			String name = propertyList.getSelectedValue();
			// A cleared selection gives null, and the card last shown stays visible.
			if (name != null) {
				cards.show(cardPanel, name);
			}
		});
		JScrollPane listPane = new JScrollPane(propertyList);
		listPane.setBorder(BorderFactory.createEtchedBorder());
		add(listPane, BorderLayout.WEST);
		add(cardPanel, BorderLayout.CENTER);
	}

	/**
	 * Adds a property with its variants panels, each shown in a tab of its own.
	 *
	 * @param optional whether the property has a checkbox to switch it on and off
	 * @return the new property's panel, to set its checkbox title and state
	 */
	public PropertyPanel addProperty(String name, boolean optional, VariantsPanel[] panels) {
		PropertyPanel panel = new PropertyPanel();
		for (VariantsPanel variantsPanel : panels) {
			panel.addVariant(variantsPanel);
		}
		panel.setIsOptional(optional);

		// A repeated name replaces the old card but keeps its list entry and position. The
		// replaced panel is no longer reachable from dispose.
		PropertyPanel old = properties.put(name, panel);
		if (old != null) {
			cardPanel.remove(old);
		} else {
			names.addElement(name);
		}
		cardPanel.add(panel, name);
		// The card must be shown explicitly here because the list selection did not change, so the
		// selection listener does not fire.
		if (name.equals(propertyList.getSelectedValue())) {
			cards.show(cardPanel, name);
		}
		// Selecting index 0 when nothing is selected makes the first property added the one shown.
		// The selection fires the listener, which shows its card.
		if (propertyList.getSelectedIndex() < 0) {
			propertyList.setSelectedIndex(0);
		}
		return panel;
	}

	/** The panel of the property with the given name, or null. */
	public PropertyPanel getProperty(String name) {
		return properties.get(name);
	}

	/** Disposes the variants of every property. */
	public void dispose() {
		for (PropertyPanel panel : properties.values()) {
			panel.dispose();
		}
	}
}

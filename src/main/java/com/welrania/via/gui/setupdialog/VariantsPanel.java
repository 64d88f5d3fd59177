/*
 * A panel lets the user pick one of several VariantPanels from a combo box and shows the picked
 * one in a card area, with an optional extra panel underneath. Each variant's title serves as its
 * map key, its card name and its combo entry. Selecting an entry therefore shows the card of the
 * same name, and getChosenVariant returns the panel stored under that name. With fewer than two
 * variants the combo is hidden.
 */
package com.welrania.via.gui.setupdialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * This is the control-panel of the dialog
 * TODO: Move non-public variables here
 *
 */
public class VariantsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final String title;
	private CardLayout cards;
	private JPanel mainPanel;
	private JComboBox<String> variantChooser;
	/**
	 * Maps each title to its panel; if a title repeats, only the last panel with it stays here.
	 */
	private Map<String, VariantPanel> panels = new HashMap<String, VariantPanel>();
	private JPanel chooserPanel;
	private JPanel optionsPanel;
	
	public VariantsPanel(String title, VariantPanel... panels) {
		this.title = title;
		this.cards = new CardLayout(0, 0);
		this.mainPanel = new JPanel();

		setOpaque(false);

		chooserPanel = new JPanel();
		chooserPanel.setOpaque(false);
		// A JPanel's default FlowLayout is reused with both gaps set to zero.
		FlowLayout fl_chooserPanel = (FlowLayout) chooserPanel.getLayout();
		fl_chooserPanel.setVgap(0);
		fl_chooserPanel.setHgap(0);

		optionsPanel = new JPanel();

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(chooserPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
				.addComponent(optionsPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
				.addGroup(groupLayout.createSequentialGroup().addContainerGap()
						.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE).addContainerGap()));
		// The chooser row is fixed at 27 pixels and the options panel at its preferred height, so
		// the card area takes all remaining height.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addComponent(chooserPanel, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)
						.addComponent(optionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));

		optionsPanel.setLayout(new BorderLayout(0, 0));
		optionsPanel.setOpaque(false);

		variantChooser = new JComboBox<String>();
		chooserPanel.add(variantChooser);
		mainPanel.setLayout(cards);
		mainPanel.setOpaque(false);

		setLayout(groupLayout);

		setupComponents(panels);
	}
	
	void dispose() {
		for (VariantPanel vp : panels.values()) {
			vp.dispose();
		}
	}
	
	public final String getTitle() {
		return title;
	}

	/**
	 * Replaces any earlier content; the new panel fills the options area, whose height follows
	 * that panel's preferred height.
	 */
	public final void setOptionsPanel(JPanel panel) {
		optionsPanel.removeAll();
		optionsPanel.add(panel, BorderLayout.CENTER);
	}
	
	private void setupComponents(VariantPanel... panels) {
		// Because it is registered before the items are added, it also runs when the first addItem
		// selects that item.
		variantChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String type = (String) variantChooser.getSelectedItem();
				cards.show(mainPanel, type);
			}
		});

		// Add Panels
		for (VariantPanel panel : panels) {
			String title = panel.getTitle();
			panel.setOpaque(false);
			this.panels.put(title, panel);
			mainPanel.add(panel, title);
			variantChooser.addItem(title);
		}

		// If only one Variant, hide the Chooser
		if (panels.length < 2) {
			variantChooser.setVisible(false);
		}
	}
	
	public VariantPanel getChosenVariant() {
		// Reads the combo rather than the card layout; with no variants the selection is null and
		// the lookup returns null.
		String variant = (String) variantChooser.getSelectedItem();
		return panels.get(variant);
	}

	public void setChosenVariant(VariantPanel panel) {
		String title = panel.getTitle();
		// Selecting a title fires the chooser's listener, which shows the matching card; a title
		// not in the non-editable combo leaves the selection unchanged.
		variantChooser.setSelectedItem(title);
	}

}

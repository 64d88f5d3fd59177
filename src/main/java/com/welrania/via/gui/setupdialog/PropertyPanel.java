package com.welrania.via.gui.setupdialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;

/**
 * A panel holding elements of a single Property. Use {@link #addVariant(VariantsPanel)} to
 * add VariantsPanels to the tabbed pane (shown in tabs). Use {@link #setCheckboxTitle(String)}
 * or {@link #setIsOptional(boolean)} to change the title or the behaviour.
 */
public class PropertyPanel extends JPanel {
	// Extra Components of an optional Property	
	private JCheckBox chckbxUseIt;	

	// Holds all the property components in tabs
	private Map<String, VariantsPanel> variants = new HashMap<String, VariantsPanel>();	
	/**
	 * Null when the panel-wrapping constructor is used, so addVariant only works on panels built
	 * with the no-argument constructor.
	 */
	private final JTabbedPane variantsContainer;
	/**
	 * The component shown below the checkbox; its visibility follows the checkbox state whenever
	 * the property is optional.
	 */
	private final JComponent mainPanel;
	
	public PropertyPanel() {
		setOpaque(false);
		
		chckbxUseIt = new JCheckBox("Use It", true);
		
		variantsContainer = new JTabbedPane(JTabbedPane.TOP);
		variantsContainer.setOpaque(false);
		mainPanel = variantsContainer;
		
		setLayout();
	}
	
	/**
	 * Wraps a caller-supplied panel instead of a tabbed pane; addVariant would throw a
	 * NullPointerException on this instance.
	 */
	public PropertyPanel(JPanel panel) {
		setOpaque(false);

		chckbxUseIt = new JCheckBox("Use It", true);
		
		mainPanel = panel;
		variantsContainer = null;
		
		setLayout();
	}

	private void setLayout() {
		// Setup layout
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxUseIt)
					.addContainerGap(231, Short.MAX_VALUE))
				.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxUseIt)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 173, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
		
		// Setup components
		setupComponents();
	}
	
	/**
	 * Configure the components required for correct control flow.
	 */
	private void setupComponents() {
		// Toggling the checkbox hides or shows the main panel; the checkbox starts selected, so
		// the panel starts visible.
		chckbxUseIt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean useIt = chckbxUseIt.isSelected();
				mainPanel.setVisible(useIt);
			}
		});
	}
	
	/**
	 * Variants are keyed by title, so a second variant with the same title replaces the first in
	 * the map while still adding another tab.
	 */
	void addVariant(VariantsPanel variant) {		
		variants.put(variant.getTitle(), variant);
		variantsContainer.add(variant.getTitle(), variant);
	}
	
	public VariantsPanel getVariantsPanel(String title) {
		return variants.get(title);
	}

	public PropertyPanel setCheckboxTitle(String title) {
		chckbxUseIt.setText(title);
		return this;
	}
	
	/**
	 * A property that is not optional always shows its main panel, whatever the hidden checkbox
	 * holds.
	 */
	void setIsOptional(boolean optional) {
		chckbxUseIt.setVisible(optional);

		// Update visibility of main panel
		mainPanel.setVisible(!optional || chckbxUseIt.isSelected());
	}
	
	/**
	 * Visibility of the checkbox is used as the optional flag, so setIsOptional should be called
	 * before this for the result to apply.
	 */
	public PropertyPanel setIsUsed(boolean optionalIsUsed) {
		chckbxUseIt.setSelected(optionalIsUsed);

		// Update visibility of main panel
		boolean isOptional = chckbxUseIt.isVisible();
		mainPanel.setVisible(!isOptional || chckbxUseIt.isSelected());
		
		return this;
	}

	public boolean useIt() {
		return chckbxUseIt.isSelected();
	}

	/**
	 * Disposes only the variants added through addVariant; a wrapped panel is left alone.
	 */
	void dispose() {
		for (VariantsPanel vp : variants.values()) {
			vp.dispose();
		}
	}
	
}

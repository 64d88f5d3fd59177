/*
 * A dialog that stacks property panels above a right-aligned row of Apply, Cancel and OK buttons
 * and stores its window placement under windowIdentifier. Callers construct it, register
 * properties with addProperty or addOptionalProperty, and then call showDialog. Both add methods
 * delegate to PropertiesPanel and keep each returned PropertyPanel by name. handleOk saves the
 * placement and sets the ok flag, while handleCancel clears it. Both then hide the window and
 * dispose each panel kept in the map, and isOk reports which of the two ran.
 */
package com.welrania.via.gui.setupdialog;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.WindowPosition;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * One instance of a Setup Dialog, displaying variants for one or more
 * properties. Use {@link #addProperty(String, VariantsPanel...)} after creation
 * to add as many properties as desired.
 */
public class SetupDialog extends EscapeDialog {

    private final String windowIdentifier;
    // Main panel
    private final PropertiesPanel contentPanel = new PropertiesPanel();
    // Button panel
    private JPanel buttonPane;
    /**
     * Stays false until handleOk runs and is reset by handleCancel.
     */
    private boolean ok = false;    
    /**
     * Keyed by property name, so a repeated name replaces the earlier entry; destroy disposes only
     * the panels held here.
     */
    private Map<String, PropertyPanel> propertyPanels = new HashMap<>();
    private final JButton applyButton;

    /**
     * Creates a new Setup Dialog, not visible by default!
     * 
     * @param title
     */
    public SetupDialog(String title, boolean hasApplyButton, String windowIdentifier) {
        this.windowIdentifier = windowIdentifier;
        setTitle(title);
        // Initial size only; showDialog packs the window and may then restore a saved placement
        // over it.
        setBounds(100, 100, 650, 400);

        // OK, Cancel and Apply -----------------
        // TODO: Translate
        buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // Apply
		applyButton = new JButton("Apply");
		applyButton.setActionCommand("Apply");
		// The button is always created, so getApplyButton never returns null, but it joins the row
		// only when hasApplyButton is set.
		if (hasApplyButton) {
			buttonPane.add(applyButton);
		}
        applyButton.addActionListener(e -> {
            // By itself, Apply only stores the current window placement; more behaviour can be
            // attached through getApplyButton.
            WindowPosition.saveWindowState(this.windowIdentifier, this);
        });
        // Cancel
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        buttonPane.add(cancelButton);
        setCancelButton(cancelButton);
        // OK
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK");
        buttonPane.add(okButton);
        setOkButton(okButton);

        // Layout ----------------------------
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(buttonPane, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                    .addGroup(groupLayout.createSequentialGroup()
                    		.addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
        );
        // The content panel takes all spare height, and the button row stays at its preferred
        // height below it.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(groupLayout.createSequentialGroup()
	                    .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
	                    .addComponent(buttonPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );        
        getContentPane().setLayout(groupLayout);

        setIconImages(ViaResource.getWindowIcons());
    }
    
    public void handleCancel() {
        ok = false;
        setVisible(false);
        destroy();
    }
    
    public void handleOk() {
        // Placement is saved on OK and Apply, but not on cancel.
        WindowPosition.saveWindowState(windowIdentifier, this);
        ok = true;
        setVisible(false);
        destroy();
    }
    
    private void destroy() {
    	for (PropertyPanel pp : propertyPanels.values()) {
    		pp.dispose();
    	}
    }

    public void showDialog() {
    	// pack runs first so that the placement loaded next is not overwritten by the packed size.
    	pack();
        WindowPosition.loadWindowState(windowIdentifier, this);
        setVisible(true);
    }
    
    public boolean isOk() {
        return ok;
    }
    
    public JButton getApplyButton() {
    	return applyButton;
    }

    public PropertyPanel addProperty(String name, VariantsPanel... panels) {
    	// Differs from addOptionalProperty only in passing false and in not calling setIsUsed.
    	PropertyPanel panel = contentPanel.addProperty(name, false, panels);
    	// TODO: Remove References to PropertyPanel
    	propertyPanels.put(name, panel);
		return panel;
	}    
    
    public PropertyPanel addOptionalProperty(String name, boolean optionalIsUsed, VariantsPanel... panels) {
    	PropertyPanel panel = contentPanel.addProperty(name, true, panels);
    	// setIsUsed selects or clears the checkbox, and when the checkbox is visible it hides the
    	// variant area if the box is cleared.
    	panel.setIsUsed(optionalIsUsed);
    	// TODO: Remove References to PropertyPanel
    	propertyPanels.put(name, panel);
		return panel;
	}  
}

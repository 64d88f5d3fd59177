package com.welrania.via.gui.setupdialog;

import javax.swing.JPanel;

/**
 * A variant is a CardPanel embedded in a SetupDialog, providing GUI-elements
 * to set a property.
 */
public abstract class VariantPanel extends JPanel {
	private static final long serialVersionUID = 1L;

    /**
     * Used both as the card name and as the chooser entry, so titles must be unique within one
     * VariantsPanel.
     */
    public abstract String getTitle();
    
    public void dispose() {
    	// Default: Nothing to do
    }
}

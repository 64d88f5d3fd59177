/*
 * Placeholder settings panel showing one message in the tooltip font; it serves as the empty card
 * and stands in for attributes that offer no panel of their own.
 */
package com.welrania.via.gui.setupdialog.panels.attributes;

import com.welrania.via.data.attributes.Attribute.AttributePanel;

import javax.swing.JLabel;
import javax.swing.UIManager;

class NoSettingsPanel extends AttributePanel {

    public NoSettingsPanel() {
        JLabel lblNoSettingsAvailable = new JLabel("No Settings available");
        lblNoSettingsAvailable.setFont(UIManager.getFont("ToolTip.font"));
        add(lblNoSettingsAvailable);
        setOpaque(false);
    }

}

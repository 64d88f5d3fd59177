/*
 * Creates the properties panel that the dialog shows as a group's card.
 */
package com.welrania.via.gui.setupdialog;

public interface GroupPropertiesFactory {
    PropertiesPanel getPropertiesPanel(GroupSetupDialog.Group group);
}

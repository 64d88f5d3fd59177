/*
 * Supplies a Swing panel for a group; the dialog hands it to ManageGroupsPanel.
 */
package com.welrania.via.gui.setupdialog;

import javax.swing.JPanel;

public interface GroupDefinitionPanelProvider {

    JPanel getGroupPanel(GroupSetupDialog.Group group);
}

/*
 * Callback receiving each user group with its properties panel, in display order.
 */
package com.welrania.via.gui.setupdialog;

import java.util.Map;

public interface GroupApplyHandler {
    void doApply(Map<GroupSetupDialog.Group, PropertiesPanel> groups);
}

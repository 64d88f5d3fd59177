/*
 * Contract for a preferences page that supplies its name, icon, Swing panel and a hook to refresh
 * it.
 */
package com.welrania.via.app.preferences;

import javax.swing.Icon;
import javax.swing.JPanel;

public interface PreferencePanel {

    String getPreferenceName ();

    Icon getPreferenceIcon ();

    JPanel getPanel ();

    void update ();
}

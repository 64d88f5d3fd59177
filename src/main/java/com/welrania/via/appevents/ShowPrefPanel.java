/*
 * Application event asking to show the preference panel with the given name.
 */
package com.welrania.via.appevents;

public class ShowPrefPanel implements AppEvent {

    public final String panel;

    public ShowPrefPanel(String panel) {
        this.panel = panel;
    }
}

/*
 * Adds the stuck-agents analysis to the tool framework as one menu item that opens its window. The
 * tool contributes no menus of its own, and its drawing, save, load and reset hooks do nothing.
 */
package com.welrania.via.analysis.stuckagents;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.tools.ViaTool;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class StuckAgentsAnalysisTool implements ViaTool {
    private final StuckAgentsAnalysis analysis;

    /**
     * The item array is created once and returned as the same instance on every getMenuEntries
     * call.
     */
    private final JMenuItem[] menuItems = new JMenuItem[1];

    public StuckAgentsAnalysisTool(ViaModel model) {
        menuItems[0] = new JMenuItem("Stuck Agents Analysis\u2026");
        analysis = new StuckAgentsAnalysis(model);

        // Clicking the item only shows the one prebuilt analysis window, so repeated clicks do not
        // create new windows.
        menuItems[0].addActionListener(e -> analysis.showWindow());
    }

    public JMenuItem[] getMenuEntries() {
        return menuItems;
    }

    public JMenu[] getMenus() {
        return new JMenu[0];
    }

    @Override
    public void beforeDisplay(ViaDrawer drawer) {

    }

    @Override
    public void afterDisplay(ViaDrawer drawer) {

    }

    @Override
    public void save(SaveHelper saveHelper) {

    }

    @Override
    public void load(LoadHelper loadHelper) {

    }

    @Override
    public void reset() {

    }
}

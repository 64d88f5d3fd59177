/*
 * Listens to the registry for ViaTool objects and, as each one is added, merges its contributions
 * into an existing Tools menu and menu bar. Tools with exactly one item get it inserted in a top
 * block, in order of arrival, with singleItemCount tracking the next insert position. Tools with
 * several items have them appended at the end, preceded by a separator whenever the top block is
 * non-empty. Extra menus go into the menu bar just before its last component.
 */
package com.welrania.via.gui;

import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.tools.ViaTool;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class ToolsMenuManager implements RegistryListener {

    private final JMenu toolsMenu;
    private final JMenuBar menuBar;
    private int singleItemCount = 0;

    private ToolsMenuManager(JMenu toolsMenu, JMenuBar menuBar) {
        this.menuBar = menuBar;
        this.toolsMenu = toolsMenu;
    }

    /**
     * The manager is kept only as a registry listener; nothing else here holds it.
     */
    public static void integrateMenus(ViaModelImpl model, JMenu toolsMenu, JMenuBar menuBar) {
        ToolsMenuManager manager = new ToolsMenuManager(toolsMenu, menuBar);
        model.registry().addRegistryListener(manager, new Class<?>[] { ViaTool.class });

    }

    @Override
    public void registryChanged(RegistryChangeEvent event) {
        for (Object o : event.getChangedObjects()) {
            // Only additions are handled; entries already added for a tool stay when it is
            // removed.
            if (o instanceof ViaTool && event.objectsAreAdded()) {
                ViaTool tool = (ViaTool) o;
                loadMenus(tool);
            }
        }
    }

    public synchronized void loadMenus(ViaTool tool) {

        JMenuItem[] items = tool.getMenuEntries();

        if (items != null) {
            if (items.length == 1) {
                toolsMenu.insert(items[0], singleItemCount++);
            } else {
                // A separator is added for each multi-item tool once any single item exists, so
                // two such tools produce two separators.
                if (singleItemCount > 0)
                    toolsMenu.addSeparator();
                for (JMenuItem item : items) {
                    toolsMenu.add(item);
                }
            }
        }

        JMenu[] menus = tool.getMenus();
        if (menus != null) {
            for (JMenu menu : menus) {
                // Inserting at count - 1 keeps the bar's last component at the end; on an empty
                // bar the index is -1, which appends.
                menuBar.add(menu, menuBar.getComponentCount() - 1);
            }
        }
    }

}

/*
 * Adds one menu entry that opens a dialog for turning a set of images into a movie, built from the
 * shared model and recorder preferences. The dialog is created on the first click and then kept,
 * so later clicks reopen the same window. The display, save, load and reset hooks are left empty,
 * so the tool keeps no state in saved files.
 */
package com.welrania.via.extensions.movieCreator.converter;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.movieCreator.prefs.RecorderPrefs;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.tools.ViaTool;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ConverterTool
    implements ViaTool
{
    private final ViaModel model;
    private final RecorderPrefs prefs;
    /**
     * Stays null until the menu item is first used, then holds the single dialog for the life of
     * this tool.
     */
    private ConverterDialog dlg;

    
    public ConverterTool(final ViaModel model, final RecorderPrefs prefs)
    {
        this.dlg = null;
        this.model = model;
        this.prefs = prefs;
    }

    public JMenuItem[] getMenuEntries()
    {
        JMenuItem convertMI = new JMenuItem("Images to Movie…");
        
        // The dialog is created lazily on first use and reused afterwards
        convertMI.addActionListener(e -> {
            if (dlg == null) {
                dlg = new ConverterDialog(model, prefs);
            }
            dlg.setVisible(true);
         });
        
        // Exactly one entry is returned, so the host shows a single menu item for this tool.
        return new JMenuItem[] {
            convertMI,
        };        
    }

    public JMenu[] getMenus()
    {
        // The tool adds no submenus of its own; null is returned rather than an empty array.
        return null;
    }

    public void beforeDisplay(final ViaDrawer drawer)
    {
    }

    public void afterDisplay(final ViaDrawer drawer)
    {
    }

    /**
     * Nothing is written here, so the converter's directories live only in the preferences group,
     * not in saved documents.
     */
    public void save(final SaveHelper saveHelper)
    {
    }

    public void load(final LoadHelper loadHelper)
    {
        // Ignore.
    }

    public void reset()
    {
    }
}

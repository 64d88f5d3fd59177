/*
 * Adds a single "Meta Data" submenu whose Import and Export items each open a new dialog on every
 * click. Both dialogs get the model and manager given to this tool. The display, save, load and
 * reset hooks all do nothing.
 */
package com.welrania.via.extensions.metaDataManager;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.tools.ViaTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MetaDataManagerTool implements ViaTool{

	private final JMenu menu;
	private final JMenuItem importItem;
	private final JMenuItem exportItem;
	
	public MetaDataManagerTool(final ViaModel model, final MetaDataManager manager){		
		menu = new JMenu("Meta Data");
		
		importItem = new JMenuItem("Import…");
		importItem.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {				
				// The dialog shows itself, or disposes itself if no file is loaded, inside its
				// constructor, so no reference needs to be kept.
				new MetaDataManagerImportDialog(model, manager);		 
			}
		});
		menu.add(importItem);
		
		exportItem = new JMenuItem("Export…");
		exportItem.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				new MetaDataManagerExportDialog(model, manager);				
			}
		});
		menu.add(exportItem);
	}	
	
	@Override
	public JMenuItem[] getMenuEntries() {
		// The submenu is returned as the one menu entry, which works because JMenu extends
		// JMenuItem; getMenus returns null instead.
		return new JMenuItem[] { menu };
	}

	@Override
	public JMenu[] getMenus() {
		return null;
	}

	@Override
	public void beforeDisplay(ViaDrawer drawer) {
		// do nothing
	}

	@Override
	public void afterDisplay(ViaDrawer drawer) {
		// do nothing
	}

	@Override
	public void save(SaveHelper saveHelper) {
		// do nothing
	}

	@Override
	public void load(LoadHelper loadHelper) {
		// do nothing
	}

	@Override
	public void reset() {
		// do nothing
	}
}

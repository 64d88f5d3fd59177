package com.welrania.via.gui;

import com.welrania.utils.registry.DefaultRegistryChangeEvent;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Handles the content of the <tt>Window</tt> menu. Listens to registry events to
 * add the menu items automatically.
 *
 */
public class WindowMenuManager {
	
	private final JMenu windowMenu;
	/**
	 * Number of fixed items at the top of the menu; all index arithmetic below starts from this
	 * count.
	 */
	private final int baseCount;
	
	private final List<WindowMenuEntry> temporaryItems = new ArrayList<>();
	private final List<WindowMenuEntry> nonTemporaryItems = new ArrayList<>();
	
	/**
	 * Main usage: initialize
	 */
	public static void init(ViaModel model, JMenu windowMenu) {
		new WindowMenuManager(model, windowMenu);
	}
	
	public WindowMenuManager(ViaModel model, JMenu windowMenu) {
		this.windowMenu = windowMenu;
		this.baseCount = windowMenu.getItemCount();
		WindowMenuRegistryListener listener = new WindowMenuRegistryListener();
		
		// add all previously registered windows
		Collection<? extends WindowMenuEntry> list = model.registry().findAll(WindowMenuEntry.class);
		for (WindowMenuEntry e : list) {
			// Existing entries are fed through the listener before it is registered, so entries
			// present at startup are added exactly once.
			listener.registryChanged(
				new DefaultRegistryChangeEvent(e, true));
		}
		
		model.registry().addRegistryListener(listener, new Class[]{WindowMenuEntry.class});
	}

	private class WindowMenuRegistryListener implements RegistryListener {
		@Override
		public void registryChanged(RegistryChangeEvent event) {
			if (event.objectsAreAdded()) {
				for (Object o : event.getChangedObjects()) {
					WindowMenuEntry entry = (WindowMenuEntry) o;
					if (entry.isTemporary()) {
						addTemporaryWindow(entry);
					} else {
						addNonTemporaryWindow(entry);
					}
				}
			} else {
				// Removal of non-temporary entries is ignored; their menu items stay.
				for (Object o : event.getChangedObjects()) {
					WindowMenuEntry entry = (WindowMenuEntry) o;
					if (entry.isTemporary()) {
						removeTemporaryWindow(entry);
					}
				}
			}
		}
	}

	/*
	 * Adds the entry to the temporary windows part of the menu.
	 */
	private void addTemporaryWindow(final WindowMenuEntry entry) {
		// Layout: base items, then a separator and non-temporary items, then a separator and
		// temporary items. Each section's separator exists only while the section is non-empty.
		if (temporaryItems.isEmpty()) {
			windowMenu.addSeparator();
		}
		
		temporaryItems.add(entry);
		
		windowMenu.add(new JMenuItem(new AbstractAction(entry.getName()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				entry.getFrame().toFront();
			}
		}));
	}
	
	/*
	 * Removes the temporary frame.
	 */
	private void removeTemporaryWindow(WindowMenuEntry entry) {
		int idx = temporaryItems.indexOf(entry);
		if (idx >= 0) {
			// Example: baseCount 3, two non-temporary items, idx 0 gives 3 + 3 + 1 = 7.
			int itemIdx = baseCount;
			
			if (!nonTemporaryItems.isEmpty()) {
				itemIdx += 1 + nonTemporaryItems.size();
			}
			itemIdx += 1 + idx;
			
			// remove the item
			temporaryItems.remove(idx);
			windowMenu.remove(itemIdx);
			
			// If bottom part of the windows menu is now empty, remove the separator, too.
			if (temporaryItems.isEmpty()) {
				// After the removal, the separator is directly at itemIdx-1, the last index before
				// the section.
				windowMenu.remove(itemIdx-1);
			}
		}
	}
	
	/*
	 * Adds the entry to the non-temporary windows.
	 */
	private void addNonTemporaryWindow(final WindowMenuEntry entry) {
		// separator needed?
		if (nonTemporaryItems.isEmpty()) {
			// The separator goes right after the base items, before any temporary section, which
			// shifts that section down by one.
			windowMenu.insertSeparator(baseCount);
		}
		
		// store entry
		nonTemporaryItems.add(entry);
		
		// insert menu item
		windowMenu.add(new JMenuItem(new AbstractAction(entry.getName()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				entry.getFrame().setVisible(true);
				entry.getFrame().toFront();
			}
		}), baseCount + nonTemporaryItems.size());
	}
}

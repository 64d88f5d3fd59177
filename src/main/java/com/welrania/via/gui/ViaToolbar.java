/*
 * Builds a toolbar panel from the ViaToolbarItem objects in the model's registry. It adds the
 * items already registered, and its listener adds items that are registered later. Both steps run
 * under one shared lock, so registry events wait until the initial fill is done.
 */
package com.welrania.via.gui;

import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;

/**
 * Handles adding of toolbar items to the {@link ViaToolbarPanel}.
 *
 */
public class ViaToolbar {

	private final ViaModel model;
	private final ViaToolbarPanel toolbarPanel = new ViaToolbarPanel();
	private final ToolbarListener toolbarListener;
	private final Object lock = new Object();
	
	public ViaToolbar(ViaModel model) {
		this.model = model;
		
		this.toolbarListener = new ToolbarListener(this.toolbarPanel, lock);
		
		// Registration and the initial findAll run under the lock the listener also takes.
		synchronized (lock) {
			model.registry().addRegistryListener(this.toolbarListener,
				new Class[]{ViaToolbarItem.class});

			// add the items that are already in the registry.
			for (ViaToolbarItem item : model.registry().findAll(ViaToolbarItem.class)) {
				this.toolbarPanel.addToolbarItem(item);
			}
		}
	}
	
	public ViaToolbarPanel getToolbarPanel() {
		return toolbarPanel;
	}
	
	/*
	 * Adds new items to the toolbar panel when needed.
	 */
	private static class ToolbarListener implements RegistryListener {
		private final ViaToolbarPanel toolbarPanel;
		private final Object lock;
		
		public ToolbarListener(ViaToolbarPanel toolbarPanel, Object lock) {
			this.toolbarPanel = toolbarPanel;
			this.lock = lock;
		}
		
		@Override
		public void registryChanged(RegistryChangeEvent e) {
			synchronized (lock) {
				if (e.objectsAreAdded()) {
					for (Object o : e.getChangedObjects()) {
						this.toolbarPanel.addToolbarItem((ViaToolbarItem) o);
					}
				} else {
					// Only additions are handled; a removal event raises a RuntimeException.
					throw new RuntimeException();
				}
			}
		}
	}
}

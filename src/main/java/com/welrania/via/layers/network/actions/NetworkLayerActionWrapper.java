/*
 * Adapts a NetworkLayerAction into a Swing action bound to one layer, so a menu item or button can
 * trigger it. The display name is copied from the action once, at construction, and each
 * activation calls perform with the stored layer.
 */
package com.welrania.via.layers.network.actions;

import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class NetworkLayerActionWrapper extends AbstractAction {
	private static final long serialVersionUID = 1L;
	
	private final NetworkLayerAction action;
	private final NetworkLayer layer;
	
	public NetworkLayerActionWrapper(NetworkLayerAction action, NetworkLayer layer) {
		super(action.getName());
		this.action = action;
		this.layer = layer;		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		action.perform(layer);
	}
}

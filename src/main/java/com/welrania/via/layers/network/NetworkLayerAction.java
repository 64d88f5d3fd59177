package com.welrania.via.layers.network;

/**
 * An action on a network layer, offered in the layer's menu when registered in the model's
 * registry.
 */
public interface NetworkLayerAction {

	/**
	 * Returns the name shown in the menu.
	 */
	public String getName();

	/**
	 * Receives the layer the action is run on.
	 */
	public void perform(NetworkLayer layer);

}

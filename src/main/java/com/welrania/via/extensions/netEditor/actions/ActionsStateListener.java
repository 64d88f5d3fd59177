/*
 * Callback that receives the current undo and redo availability from ActionsManager.
 */
package com.welrania.via.extensions.netEditor.actions;

public interface ActionsStateListener {
	
	public void actionsStateChanged(ActionsState state);
}

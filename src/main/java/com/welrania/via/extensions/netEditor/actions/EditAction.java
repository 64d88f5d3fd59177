package com.welrania.via.extensions.netEditor.actions;

import com.welrania.via.extensions.netEditor.netEdits.NetworkEdit;

/**
 * A reversible network edit: apply and undo must be exact inverses so the history stays
 * consistent.
 */
public interface EditAction {

	/** @return a short human readable text describing this action */
	public String getName();
	
	/** Apply this action on the main network */
	public void apply();
	
	/** Undo this action on the main network */
	public void undo();
	
	/** @return log messages describing what the action has done for display or for persisting purposes */
	public String[] getLogMessages();
	
	/** @return computational essential net edits needed to replicate this action */
	public NetworkEdit[] getAsNetworkEdits();
	
}

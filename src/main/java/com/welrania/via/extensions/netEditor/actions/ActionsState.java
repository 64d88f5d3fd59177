package com.welrania.via.extensions.netEditor.actions;

/**
 * Whether undo and redo are possible at the moment the state was taken.
 */
public class ActionsState {

	/**
	 * Both flags are fixed at construction and do not follow later undo or redo.
	 */
	private final boolean canUndo;
	private final boolean canRedo;

	public ActionsState(boolean canUndo, boolean canRedo) {
		this.canUndo = canUndo;
		this.canRedo = canRedo;
	}

	public boolean canUndo() {
		return canUndo;
	}

	public boolean canRedo() {
		return canRedo;
	}
}

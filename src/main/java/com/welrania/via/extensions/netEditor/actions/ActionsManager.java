/*
 * Keeps a linear undo/redo history of edit actions, with a cursor counting how many of them are
 * applied; applying a new action first discards any undone actions beyond the cursor. After each
 * apply, undo or redo, listeners are told only when undo or redo availability differs from the
 * last state broadcast, and the first call always broadcasts.
 */
package com.welrania.via.extensions.netEditor.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionsManager {

	private final List<ActionsStateListener> stateListeners = new CopyOnWriteArrayList<ActionsStateListener>();
	private final List<EditAction> history = new ArrayList<>();
	/**
	 * Count of applied actions; entries at index pos and above are undone and can be redone.
	 */
	private int pos = 0;
	private ActionsState lastState = null;
	
	public ActionsManager() {
	}
	
	public void applyAction(EditAction action) {
		clearUndoneActions();
		history.add(action);
		pos++;
		action.apply();
		informStateListeners();
	}

	/**
	 * Removes from the end backwards so the indices still to visit stay valid; with a history of 5
	 * and pos 3, entries 4 and then 3 are removed.
	 */
	private void clearUndoneActions() {
		for (int i = history.size() - 1; i >= pos; i--)
			history.remove(i);
	}
	
	public void undo() {
		if (canUndo()) {
			pos--;
			history.get(pos).undo();
		}
		informStateListeners();
	}
	
	public void redo() {
		if (canRedo()) {
			history.get(pos).apply();
			pos++;
		}
		informStateListeners();
	}
	
	public void addActionsStateListener(ActionsStateListener listener) {
		stateListeners.add(listener);
		
	}
	
	public void removeActionsStateListener(ActionsStateListener listener) {
		stateListeners.remove(listener);
		
	}
	
	private void informStateListeners() {
		boolean broadcast = false;
		if (lastState == null || (lastState.canRedo() != canRedo()))
			broadcast = true;
		if (lastState == null || (lastState.canUndo() != canUndo()))
			broadcast = true;	
		if (broadcast) {
			lastState = new ActionsState(canUndo(), canRedo());
			for (ActionsStateListener listener : stateListeners) {
				listener.actionsStateChanged(lastState);
			}
		}
	}
	
	public Collection<EditAction> getAppliedActions() {
		return Collections.unmodifiableList(history.subList(0, pos));
	}

	private boolean canUndo() {
		return pos > 0;
	}
	
	private boolean canRedo() {
		return pos < history.size();
	}
	
}

/*
 * Holds the in-memory list of scripts. Listeners get a ListChangeEvent after each add and after
 * each successful remove. Both lists are copy-on-write, so listeners can be added or removed while
 * events are being delivered, and each iteration sees a stable snapshot. getAllScripts returns a
 * read-only view rather than a copy.
 */
package com.welrania.via.extensions.scripting;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scripting {
	
	private final List<Script> scripts = new CopyOnWriteArrayList<Script>();
	private final List<ListChangeListener> listeners = new CopyOnWriteArrayList<ListChangeListener>();
	
	public void addScript(Script script) {
		scripts.add(script);
		informListeners(new ListChangeEvent(script, true));
	}
	
	/**
	 * No event is sent when the script was not in the list.
	 */
	public boolean removeScript(Script script) {
		boolean changed = scripts.remove(script);
		if (changed) {
			informListeners(new ListChangeEvent(script, false));
		}
		return changed;
	}
	
	public List<Script> getAllScripts() {
		return Collections.unmodifiableList(scripts);
	}
	
	public void addListener(ListChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(ListChangeListener listener) {
		listeners.remove(listener);
	}
	
	private void informListeners(ListChangeEvent event) {
		for (ListChangeListener listener: listeners) {
			listener.listChanged(event);
		}
	}
	
	public interface ListChangeListener {
		void listChanged(ListChangeEvent event);
	}
	
	public static final class ListChangeEvent {
		public final Script script;
		public final boolean isAdded;
		
		private ListChangeEvent(Script script, boolean isAdded) {
			this.script = script;
			this.isAdded = isAdded;
		}
	}

}

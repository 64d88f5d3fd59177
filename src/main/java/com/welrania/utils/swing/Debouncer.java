package com.welrania.utils.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

/**
 * Runs an action once a key has not been called for a while: each call with a key restarts that
 * key's delay. The action runs on the event dispatch thread.
 *
 * @param <T> the keys
 */
public class Debouncer<T> {

	private final Runnable action;
	private final int delayMillis;
	private final Map<T, Timer> timers = new HashMap<>();

	public Debouncer(final Runnable action, final int delayMillis) {
		this.action = action;
		this.delayMillis = delayMillis;
	}

	public synchronized void call(final T key) {
		// One timer per key; keys are compared by equals and hashCode.
		Timer timer = this.timers.get(key);
		if (timer == null) {
			timer = new Timer(this.delayMillis, e -> {
				synchronized (this) {
					// The timer is removed before the action runs, so a call made by the action
					// starts a new delay.
					this.timers.remove(key);
				}
				this.action.run();
			});
			timer.setRepeats(false);
			this.timers.put(key, timer);
			timer.start();
		} else {
			// Resets the full delay from now.
			timer.restart();
		}
	}
}

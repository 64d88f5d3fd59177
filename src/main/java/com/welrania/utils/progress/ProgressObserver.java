package com.welrania.utils.progress;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands progress updates on to all listeners added to it. A task reports its progress through
 * {@link #statusUpdate(double, double)}; subclasses may handle the updates themselves.
 */
public class ProgressObserver implements ProgressListener {

	/**
	 * Copy-on-write lets listeners be added while another thread hands on an update; a loop
	 * already running sees the list as it was when it began.
	 */
	private final CopyOnWriteArrayList<ProgressListener> listeners = new CopyOnWriteArrayList<>();

	public void addProgressListener(final ProgressListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void statusUpdate(final double current, final double max) {
		// Listeners run in the order they were added, on the reporting thread; one that throws
		// keeps later ones from hearing of the update.
		for (ProgressListener listener : this.listeners) {
			listener.statusUpdate(current, max);
		}
	}

}

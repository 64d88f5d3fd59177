package com.welrania.via.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the runnable on a background thread with at most one run at a time; calls made during a run
 * fold into a single rerun.
 */
public class SingleThreadUpdater {
	private static final Logger log = LogManager.getLogger(SingleThreadUpdater.class);

	private final Object lock = new Object();

	private final Runnable runnable;

	private boolean running = false;

	private boolean runAgain = false;

	public SingleThreadUpdater(Runnable runnable) {
		this.runnable = runnable;
	}

	public void callRunnable() {
		boolean startThread = false;
		synchronized (lock) {
			if (!running) {
				startThread = true;
				running = true;
			} else {
				// Any number of calls during a run produce just one more run after it.
				runAgain = true;
			}
		}

		if (startThread) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop reads a local copy of running taken under the lock, so a later
					// thread setting running again does not keep this one looping.
					boolean again = true;
					while (again) {
						try {
							runnable.run();
						} catch (Exception e) {
							log.error("Exception during call to runnable.", e);
						}

						synchronized (lock) {
							// Clearing runAgain and deciding to stop happen under one lock, so a
							// call made between them either sets runAgain or starts a new thread.
							running = runAgain;
							runAgain = false;
							again = running;
						}
					}
				}
			}).start();
		}
	}
}

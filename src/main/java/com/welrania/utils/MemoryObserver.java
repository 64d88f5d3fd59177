package com.welrania.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the memory use of the JVM at a fixed interval from a daemon thread.
 */
public class MemoryObserver {

	private static final Logger log = LogManager.getLogger(MemoryObserver.class);

	private Thread thread = null;

	/**
	 * Starts logging every intervalSeconds seconds, until the JVM ends.
	 */
	public synchronized void start(final int intervalSeconds) {
		// A second call leaves the running thread as it is, so a new interval is ignored.
		if (this.thread != null) {
			return;
		}
		this.thread = new Thread(() -> {
			try {
				while (true) {
					logMemory();
					// The long factor avoids int overflow on large intervals. A negative interval
					// makes sleep throw, which ends the thread.
					Thread.sleep(intervalSeconds * 1000L);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "MemoryObserver");
		// A daemon thread never keeps the JVM from exiting.
		this.thread.setDaemon(true);
		this.thread.start();
	}

	private static void logMemory() {
		final Runtime rt = Runtime.getRuntime();
		final long total = rt.totalMemory();
		final long free = rt.freeMemory();
		final long mb = 1024 * 1024;
		log.info("used RAM: " + (total - free) / mb + " MB, free: " + free / mb + " MB, total: " + total / mb
				+ " MB, max: " + rt.maxMemory() / mb + " MB");
	}

}

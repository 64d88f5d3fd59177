package com.welrania.utils.data;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts things and logs the count at 1, 2, 4, 8, ..., so long loops show their progress without
 * flooding the log.
 */
public class Counter {

	private static final Logger log = LogManager.getLogger(Counter.class);

	private final String prefix;
	private final AtomicLong counter = new AtomicLong(0);
	private final AtomicLong nextCounter = new AtomicLong(1);

	/**
	 * @param prefix written before the count, e.g. "node # "
	 */
	public Counter(final String prefix) {
		this.prefix = prefix;
	}

	public void incCounter() {
		final long i = this.counter.incrementAndGet();
		final long n = this.nextCounter.get();
		// compareAndSet lets only one racing thread pass each threshold, so every power of two is
		// logged at most once. The logged count may be somewhat higher than the threshold.
		if (i >= n && this.nextCounter.compareAndSet(n, n * 2)) {
			log.info(this.prefix + i);
		}
	}

}

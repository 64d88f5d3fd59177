package com.welrania.utils.data;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the read position of a file to its observers, at most once per interval while the file
 * is read, and once more when it is closed. {@link IOUtils} feeds it when a file is opened with a
 * reporter.
 */
public class FilePositionReporter {

	private final long intervalMillis;
	/**
	 * Copy-on-write, so observers may be added from another thread while a report runs.
	 */
	private final CopyOnWriteArrayList<FilePositionObserver> observers = new CopyOnWriteArrayList<>();

	private long fileLength = 0;
	private long lastReport = Long.MIN_VALUE;

	/**
	 * Reports at most once per second.
	 */
	public FilePositionReporter() {
		this(1000L);
	}

	/**
	 * @param intervalMillis the least time between two reports while the file is read
	 */
	public FilePositionReporter(final long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public void addObserver(final FilePositionObserver observer) {
		this.observers.add(observer);
	}

	/**
	 * Called when the file is opened; reports position 0.
	 */
	public void fileOpened(final long fileLength) {
		this.fileLength = fileLength;
		// Starts the interval at opening, so the first report while reading comes one interval
		// later.
		this.lastReport = System.currentTimeMillis();
		report(0, true);
	}

	/**
	 * Called while the file is read; reports only if the interval has passed since the last
	 * report.
	 */
	public void positionChanged(final long position) {
		final long now = System.currentTimeMillis();
		// With an interval of 0 or less, every call reports.
		if (now - this.lastReport >= this.intervalMillis) {
			this.lastReport = now;
			report(position, true);
		}
	}

	/**
	 * Called when the file is closed.
	 */
	public void fileClosed(final long position) {
		// Reported whatever time has passed since the last report.
		report(position, false);
	}

	private void report(final long position, final boolean isOpen) {
		for (FilePositionObserver observer : this.observers) {
			observer.filePosition(position, this.fileLength, isOpen);
		}
	}

}

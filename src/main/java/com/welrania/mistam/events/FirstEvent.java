package com.welrania.mistam.events;

import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.progress.ProgressObserver;

/**
 * Sent by the loader before the first event of a file, so handlers can attach to the progress of
 * the read. Either of the two may be null when the loader does not report that kind of progress.
 */
public class FirstEvent extends Event {

	/**
	 * Either may be null; a handler checks before attaching to the read's progress.
	 */
	private final ProgressObserver progressObserver;
	private final FilePositionReporter filePositionReporter;

	public FirstEvent(final ProgressObserver progressObserver,
			final FilePositionReporter filePositionReporter) {
		// Negative infinity places it before every event read from the file.
		super(Double.NEGATIVE_INFINITY);
		this.progressObserver = progressObserver;
		this.filePositionReporter = filePositionReporter;
	}

	/**
	 * Reports the number of events read so far.
	 */
	public ProgressObserver getProgressObserver() {
		return this.progressObserver;
	}

	/**
	 * Reports the read position in the file.
	 */
	public FilePositionReporter getFilePositionReporter() {
		return this.filePositionReporter;
	}

	@Override
	Class<? extends EventHandler> getHandlerType() {
		return FirstEventHandler.class;
	}

	@Override
	void callHandler(final EventHandler handler) {
		((FirstEventHandler) handler).handleEvent(this);
	}

}

package com.welrania.utils.progress;

/**
 * Receives progress updates of a long running task.
 */
@FunctionalInterface
public interface ProgressListener {

	/**
	 * @param current the amount of work done so far
	 * @param max the total amount of work; NaN when not known, negative when the task has ended
	 */
	void statusUpdate(double current, double max);

}

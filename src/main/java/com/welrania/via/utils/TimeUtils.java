package com.welrania.via.utils;

/**
 * Comparisons of times and time windows (in seconds). Window ends count as inside.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	/** Whether the two windows share at least one moment; windows that only touch do. */
	public static boolean hasOverlap(final double start1, final double end1, final double start2, final double end2) {
		// Example: 0–10 and 10–20 overlap at 10. Any NaN bound makes the result false.
		return start1 <= end2 && start2 <= end1;
	}

	/**
	 * Whether the time lies within the window from windowStart to windowEnd. A NaN bound leaves its
	 * side open, as the first and last activity of a day have no start or end.
	 */
	public static boolean isTimeInTimewindow(final double windowStart, final double time, final double windowEnd) {
		// Example: start NaN and end 100 admits every time up to 100. A NaN time lies inside only
		// when both bounds are NaN.
		return (windowStart <= time || Double.isNaN(windowStart)) && (time <= windowEnd || Double.isNaN(windowEnd));
	}
}

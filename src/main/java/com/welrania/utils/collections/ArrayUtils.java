package com.welrania.utils.collections;

import java.util.Objects;

/**
 * Small helpers for plain arrays.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * @return <code>true</code> if one of the array's elements equals the given value (two
	 *     <code>null</code>s count as equal).
	 */
	public static <T> boolean contains(final T[] array, final T value) {
		// A null array throws NullPointerException here.
		for (T element : array) {
			if (Objects.equals(element, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the largest value of the array; {@link Integer#MIN_VALUE} for an empty array.
	 */
	public static int max(final int[] array) {
		// An array holding only Integer.MIN_VALUE gives the same result as an empty one.
		int max = Integer.MIN_VALUE;
		for (int value : array) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	public static double sum(final double[] array) {
		// An empty array gives 0.0, and a single NaN makes the sum NaN.
		double sum = 0.0;
		for (double value : array) {
			sum += value;
		}
		return sum;
	}

}

package com.welrania.utils.data;

public final class FloatUtils {

	private FloatUtils() {
	}

	/**
	 * Like ==, but NaN equals NaN.
	 */
	public static boolean equal(final float a, final float b) {
		// 0.0f and -0.0f are equal here, because == treats them as equal.
		return a == b || Float.isNaN(a) && Float.isNaN(b);
	}

}

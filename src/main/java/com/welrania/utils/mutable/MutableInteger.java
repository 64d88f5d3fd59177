package com.welrania.utils.mutable;

/**
 * An int that can be changed in place, e.g. a count kept as a map value.
 */
public class MutableInteger {

	/**
	 * Public so callers can write count.value++ directly; it starts at 0.
	 */
	public int value;

	@Override
	public String toString() {
		return Integer.toString(this.value);
	}

}

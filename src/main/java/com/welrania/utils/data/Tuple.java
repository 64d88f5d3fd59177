/*
 * Holds two values side by side, read back through the getters; equality, hash and text all derive
 * from both values, and either value may be null.
 */
package com.welrania.utils.data;

import java.util.Objects;

/**
 * Two values kept together. Equal when both values are equal.
 */
public class Tuple<A, B> {

	private final A first;
	private final B second;

	public Tuple(final A first, final B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return this.first;
	}

	public B getSecond() {
		return this.second;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof Tuple)) {
			return false;
		}
		final Tuple<?, ?> o = (Tuple<?, ?>) obj;
		// Type arguments are not checked, so any two tuples with equal values are equal.
		return Objects.equals(this.first, o.first) && Objects.equals(this.second, o.second);
	}

	@Override
	public int hashCode() {
		// Objects.hash treats null as 0, matching Objects.equals above.
		return Objects.hash(this.first, this.second);
	}

	@Override
	public String toString() {
		return "[" + this.first + ", " + this.second + "]";
	}

}

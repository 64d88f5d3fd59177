package com.welrania.utils.data;

import java.util.Objects;

/**
 * A value shown under a label, e.g. as a chart category: {@link #toString()} gives the label, but
 * equality and order follow the value, so values with equal labels stay apart.
 */
public class UniqueValue<T> implements Comparable<UniqueValue<?>> {

	private final T value;
	private final String label;

	public UniqueValue(final T value, final String label) {
		this.value = value;
		this.label = label;
	}

	/**
	 * Orders by value where the values are comparable with each other, else by label.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compareTo(final UniqueValue<?> o) {
		// Value order needs both values of the same class. Otherwise, or when a value is null, the
		// labels decide, and a null label compares as "null".
		if (this.value instanceof Comparable && o.value != null && this.value.getClass() == o.value.getClass()) {
			return ((Comparable) this.value).compareTo(o.value);
		}
		return String.valueOf(this.label).compareTo(String.valueOf(o.label));
	}

	@Override
	public boolean equals(final Object obj) {
		// The label plays no part, so values with different labels are still equal.
		return obj instanceof UniqueValue && Objects.equals(this.value, ((UniqueValue<?>) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.value);
	}

	@Override
	public String toString() {
		return this.label;
	}

}

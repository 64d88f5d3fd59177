package com.welrania.utils.data;

import java.io.Serializable;

/**
 * Typed identifier: like {@link Id}, but tied to the type T of the object it identifies, so ids of
 * different kinds of objects cannot be mixed up. Equal and ordered by text.
 */
public final class TId<T> implements Comparable<TId<T>>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private TId(final String id) {
		this.id = id;
	}

	public static <T> TId<T> create(final String id) {
		// Rejected here so that equals, hashCode and compareTo can use id without null checks.
		if (id == null) {
			throw new NullPointerException("id must not be null");
		}
		return new TId<>(id);
	}

	@Override
	public int compareTo(final TId<T> o) {
		return this.id.compareTo(o.id);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Any TId with the same text is equal, whatever its type parameter, since generics are
		// erased at run time.
		return obj instanceof TId && this.id.equals(((TId<?>) obj).id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public String toString() {
		return this.id;
	}

}

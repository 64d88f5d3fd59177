package com.welrania.utils.data;

import java.io.Serializable;

/**
 * Identifier of an object in the simulation data (link, node, agent, vehicle, ...). Two ids are
 * equal when their text is equal; they are ordered by their text. Use {@link IdCache} to share
 * one instance per text.
 */
public final class Id implements Comparable<Id>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private Id(final String id) {
		this.id = id;
	}

	/**
	 * Creates a new, not cached id for the given text.
	 */
	public static Id create(final String id) {
		// Rejecting null means equals, hashCode and compareTo never see a null text.
		if (id == null) {
			throw new NullPointerException("id must not be null");
		}
		return new Id(id);
	}

	/**
	 * Creates a new, not cached id for the number's text.
	 */
	public static Id create(final long id) {
		return new Id(Long.toString(id));
	}

	@Override
	public int compareTo(final Id o) {
		return this.id.compareTo(o.id);
	}

	/**
	 * A quicker total order than {@link #compareTo(Id)}: shorter ids come first, ids of equal
	 * length are ordered by their text. Numeric ids thus come in numeric order ("2" before "10").
	 */
	public int fastCompareTo(final Id o) {
		if (this == o) {
			return 0;
		}
		// "2" against "10": length 1 before 2, so "2" comes first, whereas compareTo puts "10"
		// first. The two orders must not be mixed in one sorted structure.
		final int c = Integer.compare(this.id.length(), o.id.length());
		return c != 0 ? c : this.id.compareTo(o.id);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Id is final, so instanceof matches only Ids and equals stays symmetric.
		return obj instanceof Id && this.id.equals(((Id) obj).id);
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

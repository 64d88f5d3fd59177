package com.welrania.via.io.config;

import java.util.Objects;

/**
 * A named text value in the configuration tree; typed values are stored as their string form.
 */
public class Param extends Element {
	public final String value;

	Param(String name, String value) {
		super(name);
		this.value = value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Param)) {
			return false;
		}
		Param o = (Param) other;
		return this.name.equals(o.name) && Objects.equals(this.value, o.value);
	}

	@Override
	public int hashCode() {
		// Only the name is hashed. Params that are equal under equals share a name, so they always
		// share a hash.
		return name.hashCode();
	}

}

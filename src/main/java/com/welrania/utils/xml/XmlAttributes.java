/*
 * Collects a tag's attribute pairs in insertion order; each numeric add converts its value with
 * the matching toString (15 becomes "15") and delegates to the String add, which returns this so
 * calls chain.
 */
package com.welrania.utils.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of a tag written by {@link AbstractXmlWriter}, in the order they are added.
 */
public class XmlAttributes {

	/**
	 * Parallel with values: index i of each list forms one pair, kept in step because only the
	 * String add appends to both.
	 */
	final List<String> names = new ArrayList<>();
	final List<String> values = new ArrayList<>();

	public XmlAttributes add(final String name, final String value) {
		this.names.add(name);
		this.values.add(value);
		return this;
	}

	public XmlAttributes add(final String name, final int value) {
		return add(name, Integer.toString(value));
	}

	public XmlAttributes add(final String name, final long value) {
		return add(name, Long.toString(value));
	}

	public XmlAttributes add(final String name, final float value) {
		return add(name, Float.toString(value));
	}

	public XmlAttributes add(final String name, final double value) {
		return add(name, Double.toString(value));
	}

}

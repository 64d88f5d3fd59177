/*
 * A named node of the configuration tree that keeps child groups and params in insertion order,
 * keyed by name. Adding an element whose name is already present replaces the old entry but keeps
 * its original position, as LinkedHashMap does. The typed getters parse the stored string with the
 * standard Java parse methods and fall back to the caller's default only when no Param has that
 * name, so a present but malformed value throws instead. equals compares names and children
 * recursively, and hashCode uses the name alone.
 */
package com.welrania.via.io.config;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

public class Group extends Element {
	private final LinkedHashMap<String, Element> entries = new LinkedHashMap<>();

	public Group(String name) {
		super(name);
	}

	/**
	 * The map key is e.name, so a second element with the same name silently replaces the first.
	 */
	void add(Element e) {
		entries.put(e.name, e);
	}

	public void clear() {
		entries.clear();
	}

	public int size() {
		return entries.size();
	}

	public Group addGroup(String name) {
		Group g = new Group(name);
		add(g);
		return g;
	}

	public Param addParam(String name, String value) {
		Param p = new Param(name, value);
		add(p);
		return p;
	}

	public Param addParam(String name, int value) {
		// Numbers and booleans are stored as text; for example, addParam("n", 1.0) stores "1.0",
		// and a later getIntParamValue("n") throws NumberFormatException because Integer.parseInt
		// rejects it.
		Param p = new Param(name, Integer.toString(value));
		add(p);
		return p;
	}

	public Param addParam(String name, double value) {
		Param p = new Param(name, Double.toString(value));
		add(p);
		return p;
	}

	public Param addParam(String name, boolean value) {
		Param p = new Param(name, Boolean.toString(value));
		add(p);
		return p;
	}

	/**
	 * Typed by the caller's target, so a Group or Param can be taken without a cast; a target of
	 * the wrong kind throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Element> T get(String name) {
		return (T) entries.get(name);
	}

	/**
	 * Retrieves the value of a parameter. null is returned instead if the parameter value could not be found.
	 * 
	 * @param name the name of the parameter
	 * @return the parameter value, or null if it does not exist.
	 */
	public String getParamValue(String name) {
		Element e = entries.get(name);
		// A Group stored under the name counts as missing, so the result is null rather than a
		// cast failure.
		if (e instanceof Param) {
			return ((Param) e).value;
		} else {
			return null;
		}
	}

	/**
	 * A missing param yields 0, which cannot be told apart from a stored "0".
	 */
	public int getIntParamValue(String name) {
		return getIntParamValue(name, 0);
	}

	public double getDoubleParamValue(String name) {
		return getDoubleParamValue(name, 0.0);
	}

	public boolean getBooleanParamValue(String name) {
		return getBooleanParamValue(name, false);
	}

	public String getParamValue(String name, String missingValue) {
		Element e = entries.get(name);
		if (e instanceof Param) {
			return ((Param) e).value;
		} else {
			return missingValue;
		}
	}

	public int getIntParamValue(String name, int missingValue) {
		Element e = entries.get(name);
		if (e instanceof Param) {
			return Integer.parseInt(((Param) e).value);
		} else {
			return missingValue;
		}
	}

	public float getFloatParamValue(String name, float missingValue) {
		Element e = entries.get(name);
		if (e instanceof Param) {
			return Float.parseFloat(((Param) e).value);
		} else {
			return missingValue;
		}
	}

	public double getDoubleParamValue(String name, double missingValue) {
		Element e = entries.get(name);
		if (e instanceof Param) {
			return Double.parseDouble(((Param) e).value);
		} else {
			return missingValue;
		}
	}

	public boolean getBooleanParamValue(String name, boolean missingValue) {
		Element e = entries.get(name);
		if (e instanceof Param) {
			// parseBoolean is true only for "true" in any letter case, so text such as "1" or
			// "yes" gives false rather than the default.
			return Boolean.parseBoolean(((Param) e).value);
		} else {
			return missingValue;
		}
	}

	public Collection<Element> getAllElements() {
		// The view is read-only but live: later add, remove or clear calls show through it, and
		// changing the group while iterating it can throw ConcurrentModificationException.
		return Collections.unmodifiableCollection(entries.values());
	}

	public void remove(String name) {
		entries.remove(name);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Group)) {
			return false;
		}
		Group o = (Group) other;
		if (!this.name.equals(o.name)) {
			return false;
		}
		// Equal sizes plus a match for every own name mean both groups hold the same names; entry
		// order is not compared.
		if (this.entries.size() != o.entries.size()) {
			return false;
		}
		for (Element e : this.entries.values()) {
			// For a name that o lacks, oe is null.
			Element oe = o.get(e.name);
			if (!e.equals(oe)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashing by name alone stays consistent with equals, which requires equal names.
		return name.hashCode();
	}

}

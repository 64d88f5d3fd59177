/*
 * Base of the configuration tree: holds the fixed name under which a Group keys it.
 */
package com.welrania.via.io.config;

public class Element {
	public final String name;

	protected Element(String name) {
		this.name = name;
	}
}

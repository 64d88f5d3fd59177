/*
 * Holds a display name fixed at construction and returns it as the query object's name.
 */
package com.welrania.via.queries;

/**
 * Abstract query object
 *
 */
public class AbstractQueryObject implements QueryObject {

	protected String name;

	public AbstractQueryObject(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

}

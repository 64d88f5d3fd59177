/*
 * Pairs a caller-given name with an id, so query actions can act on that id.
 */
package com.welrania.via.queries;

import com.welrania.utils.data.Id;

public class IdQueryObject extends AbstractQueryObject {

	private final Id id;

	public IdQueryObject(String name, Id id) {
		super(name);
		
		this.id = id;
	}
	
	public Id getId() {
		return id;
	}
}

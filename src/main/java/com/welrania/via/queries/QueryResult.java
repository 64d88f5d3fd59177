/*
 * A query's outcome: drawn at a given scale, removable, named, linked to its query object and to
 * named result objects.
 */
package com.welrania.via.queries;

import com.welrania.via.ViaDrawer;

import java.util.LinkedHashMap;

/**
 * The result of a QueryHandler
 *
 */
public interface QueryResult {

	public void display(ViaDrawer drawer, float scale);

	public void remove();

	public QueryObject getQueryObject();

    public LinkedHashMap <String, QueryObject> getResultObjects();

	public QueryResultSettingsPanel createSettingsPanel();
	
	public String getName();

}

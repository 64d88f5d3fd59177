/*
 * Registers actions by query-object class and, for a given object, lists those the registry finds
 * for its runtime class that also accept it; results are forwarded to the model's query results.
 */
package com.welrania.via.queries;

import com.welrania.utils.registry.ClassBasedRegistry;
import com.welrania.via.ViaModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QueryObjectActionManager {

	private final ClassBasedRegistry<QueryObjectAction> registry = new ClassBasedRegistry<QueryObjectAction>();
	private final ViaModel model;

	public QueryObjectActionManager(ViaModel model) {
		this.model = model;
	}

	public void registerObjectAction(Class<? extends QueryObject> klass,
			QueryObjectAction action) {
		registry.register(klass, action);
	}

	/**
	 * Returns a new list each call, in the registry's order; actions rejecting the object via
	 * isSupported are dropped.
	 */
	public Collection<QueryObjectAction> getActionsForObject(QueryObject object) {
		List<QueryObjectAction> actions = new ArrayList<QueryObjectAction>();
		for (QueryObjectAction action : registry
				.findAll(object.getClass())) {
			if (action.isSupported(object)) {
				actions.add(action);
			}
		}
		return actions;
	}

	public void addResult(QueryResult result) {
		model.queryResults().addQueryResult(result);
	}

	public void removeObjectAction(QueryObjectAction action) {
		registry.remove(action);
	}
}

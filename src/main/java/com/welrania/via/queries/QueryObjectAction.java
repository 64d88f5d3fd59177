/*
 * An action offered for query objects that reports support and may yield a result.
 */
package com.welrania.via.queries;

public interface QueryObjectAction {

	public String getActionName();

	public QueryResult doAction(QueryObject object);

	public boolean isSupported(QueryObject object);

}

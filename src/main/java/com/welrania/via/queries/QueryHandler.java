package com.welrania.via.queries;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A QueryHandler
 *
 */
public interface QueryHandler {

	public String getName();
	
	/*
	 * Perform the query, and return a result
	 * Returns null if the query could not complete
	 */
	public QueryResult doQuery(Position position);
	
	/**
	 * The second position is the query target, used for two-point queries.
	 */
	public QueryResult doQuery(Position position, Position target);
	
	/**
	 * Returns a component for a quick preview at the position.
	 */
	public JComponent quickQuery(Position position);
	
	public JPanel getSettingsPanel();
	
	
	

}

package com.welrania.via.queries;

import com.welrania.via.io.config.Group;

/**
 * Objects implementing this interface are responsible for keeping track of (a) all the query results the user has
 * created during his session, (b) which results are favorites, which means that they can be re-used in later sessions,
 * (c) a currently active (visible) subset of results
 *
 * Objects implementing this interface represent the Model part of the Model/View/Control pattern
 */
public interface QueryResultsModel {

    /**
     * Add a new query result to the model. It will be set to "active" status by default.
     * Note that the result object value can be null
     *
     * @param result A QueryResult or null if the query yielded no result
     */
    public void addQueryResult(QueryResult result);

    /**
     * Remove a given query result. This will also remove it from the favorites if it is a favorite
     * and set its status to inactive
     *
     * @param result
     */
    public void removeQueryResult(QueryResult result);

    /**
     * Clearing all non-favorite query results from memory
     */
    public void clearHistory();

    /**
     * Set or unset a query result to be a favorite. Only favorite query results will be available
     * for use in a subsequent session
     *
     * @param result A QueryResult object
     * @param favoriteState Favorite status true/false
     */
    public void setFavoriteStatus(QueryResult result, boolean favoriteState);

    /**
     * Get the favorite status of the given query result
     *
     * @param result A QueryResult object
     * @return return true/false
     */
    public boolean isFavorite(QueryResult result);

    /**
     * Set the active status for a query result. The model implementation
     * should keep the list of active query results
     *
     * @param result The QueryResult object for which the active status should be set
     * @param state Set to active: true/false
     */
    public void setActiveStatus(QueryResult result, boolean state);

    /**
     * Get the active status for a query result
     *
     * @param result The QueryResult object for which the active status should be checked
     */
    public boolean isActive(QueryResult result);

    /**
     * Return list of active query results
     *
     * @return Iterator of active QueryResult objects
     */
    public Iterable<QueryResult> getActiveQueryResults();

    /**
     * Persists the favorite results to the group so they can be used in a later session.
     */
    public void saveConfiguration (Group group);
    /**
     * Restores the state written by saveConfiguration.
     */
    public void loadConfiguration (Group group);


}

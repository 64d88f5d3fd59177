package com.welrania.via.data.relations;

import com.welrania.via.data.AttributedDataProvider;

/**
 * Interface for <code>DataProvider</code>s which provide relations between the
 * items in the coordinate space.
 * 
 */
public interface RelationDataProvider extends AttributedDataProvider {

	/**
	 * Returns all relations.
	 */
	public Iterable<? extends RelationData> getRelations();

	/**
	 * Returns the number of relations this provider will return. The result has
	 * to be the same as the number of elements returned by
	 * <code>getRelations()</code>.
	 */
	public long size();

}

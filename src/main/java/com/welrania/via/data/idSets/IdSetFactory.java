/*
 * Creates id sets, and gives a name for the kind of set it creates.
 */
package com.welrania.via.data.idSets;

public interface IdSetFactory {

	IdSet createIdSet();

	String getName();
}

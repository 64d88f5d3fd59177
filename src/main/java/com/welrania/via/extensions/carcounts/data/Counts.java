package com.welrania.via.extensions.carcounts.data;

import com.welrania.utils.data.Id;

import java.util.Map;

/**
 * An object representing the class of entities to hold additional information
 * about counting stations.
 */
public interface Counts
{
	/** @return Returns the optional name of the counting station data set */
	public String getName();
	
	/** @return Returns the optional description of the counting station data set */
	public String getDescription();
	
	/** @return Returns the optional description of the year when the counts were gathered */
	public String getYear();
	
	/** @return Returns a map of all counting station contained in this data set */
	public Map<Id, Count> getCounts();

}

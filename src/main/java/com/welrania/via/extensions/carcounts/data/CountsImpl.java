package com.welrania.via.extensions.carcounts.data;

import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements an object representing the class of entities to hold additional
 * information about counting stations.
 */
public class CountsImpl implements Counts
{
	private String name = null;
	private String desc = null;
	private String year = null;
	
	private final Map<Id, Count> counts;
	
	public CountsImpl()
	{
		// Keyed by link id, not station id, so one station per link is kept.
		counts = new HashMap<Id, Count>();
	}
	
	@Override
	public Map<Id, Count> getCounts()
	{
		return this.counts;
	}

	/**
	 * Adds a CountingStation to this data set.
	 */
	public void addCount(Count count)
	{
		// A count whose link id is already present replaces the previous count for that link.
		this.counts.put(count.getLinkId(), count);
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	/** Sets the optional name of the counting station data set */
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDescription()
	{
		return this.desc;
	}

	/** Sets the optional description of the counting station data set */
	public void setDescription(String description)
	{
		this.desc = description;
	}

	@Override
	public String getYear()
	{
		return year;
	}

	/** Sets the optional year when the counts were gathered */
	public void setYear(String year)
	{
		this.year = year;
	}
}

/*
 * Chart category covering integers from its own start up to, but excluding, the next higher start
 * among its sibling categories.
 */
package com.welrania.via.layers.vehicles.statistics;

import java.util.List;

class IntChartCategory extends AbstractChartCategory
{
	private final int fromValue;
	
	public IntChartCategory(String name, int fromValue)
	{
		super(name);
		this.fromValue = fromValue;
	}
	
	public int getFromValue()
	{
		return fromValue;
	}
	
	/**
	 * With starts 5 and 10 the category at 5 ends at 10; the highest start ends at
	 * Integer.MAX_VALUE.
	 */
	public int getToValue(List<IntChartCategory> allCategories)
	{
		int toValue = Integer.MAX_VALUE;
		for (IntChartCategory category: allCategories)
		{
			if (category.getFromValue() > this.fromValue && category.getFromValue() < toValue)
			{
				toValue = category.getFromValue();
			}
		}
		return toValue;
	}
}

/*
 * Builds the stacked "Vehicle Load" chart and its data table from Data's occupancy series,
 * grouping occupancy levels into fixed buckets from 0 to 500 and up. Each update redraws every
 * bucket for the given time window, combining the step series of all levels that fall into that
 * bucket.
 */
package com.welrania.via.layers.vehicles.statistics;

import com.welrania.utils.data.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VehicleLoadChart extends AbstractVehicleStatisticAnalysis<IntChartCategory>
{
	private final Data data;
	
	public VehicleLoadChart(Data data)
	{
		super(ChartType.StackedXYArea, "Vehicle Load", "Time", "# Vehicles");
		this.data = data;
		
		// Each bucket runs to the next bucket's start, so "5 - 9" takes levels 5 to 9 and "500+"
		// takes everything from 500; negative levels fall in no bucket.
		List<IntChartCategory> chartCategories = getChartCategories();
		chartCategories.add(new IntChartCategory("0", 0));
		chartCategories.add(new IntChartCategory("1", 1));
		chartCategories.add(new IntChartCategory("2", 2));
		chartCategories.add(new IntChartCategory("3", 3));
		chartCategories.add(new IntChartCategory("4", 4));
		chartCategories.add(new IntChartCategory("5 - 9", 5));
		chartCategories.add(new IntChartCategory("10 - 19", 10));
		chartCategories.add(new IntChartCategory("20 - 29", 20));
		chartCategories.add(new IntChartCategory("30 - 39", 30));
		chartCategories.add(new IntChartCategory("40 - 49", 40));
		chartCategories.add(new IntChartCategory("50 - 74", 50));
		chartCategories.add(new IntChartCategory("75 - 99", 75));
		chartCategories.add(new IntChartCategory("100 - 249", 100));
		chartCategories.add(new IntChartCategory("250 - 499", 250));
		chartCategories.add(new IntChartCategory("500+", 500));
	}
	
	public String getName()
	{
		return "Vehicle Load";
	}
	
	@Override
	void internalUpdate(TimeWindow timeWindow)
	{
		if (!timeWindow.isValid)
		{
			return;
		}
		
		// Window times are in seconds, while the axis is set in milliseconds.
		dateAxis.setRange(timeWindow.intStartTime * 1000, timeWindow.intEndTime * 1000);
		
		removeAllSeriesFromChart();
		
		List<Data.VehicleOccupancyData> list = data.getVehicleOccupancyData();
		// One row per second with both ends included, so a window of 0 to 59 gives 60 rows; column
		// 0 holds the time.
		int numDataRows = timeWindow.intEndTime - timeWindow.intStartTime + 1;
		dataTableModel.resizeTable(numDataRows, getChartCategories().size() + 1);
		dataTable.getColumnModel().getColumn(0).setHeaderValue("Time");
		for (int i = 0; i < getChartCategories().size(); i++)
		{
			dataTable.getColumnModel().getColumn(i + 1).setHeaderValue(getChartCategories().get(i).getName());
		}
		dataTable.getTableHeader().repaint();
		for (int i = 0; i < numDataRows; i++)
		{
			dataTableModel.setValueAt(Time.writeTime(timeWindow.intStartTime + i, Time.TimeFormat.HH_MM_SS), i, 0);
		}
		for (int i = 0; i < getChartCategories().size(); i++)
		{
			IntChartCategory category = getChartCategories().get(i);
			int toValue = category.getToValue(getChartCategories());
			List<Data.VehicleOccupancyData> occupanciesInCategory = new ArrayList<>();
			for (Data.VehicleOccupancyData data: list)
			{
				if (data.occupancy >= category.getFromValue() && data.occupancy < toValue)
				{
					occupanciesInCategory.add(data);
				}
			}
			
			if (occupanciesInCategory.isEmpty())
			{
				// Empty buckets still get a series, so column i + 1 always belongs to bucket i.
				addSeriesToChartAndTable(category.getName(), i + 1, new int[0], new int[0]);
			}
			else if (occupanciesInCategory.size() == 1)
			{
				addSeriesToChartAndTable(category.getName(), i + 1, occupanciesInCategory.get(0).timestamps, occupanciesInCategory.get(0).counts);
			}
			else
			{
				// Merge the count changes of all occupancies, then accumulate them to totals
				Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
				// Counts are cumulative, so each is turned back into a change before merging. E.g.
				// level 5 with [0,100]→[0,2] and level 6 with [0,150]→[0,1] give changes 0:0,
				// 100:+2, 150:+1, which re-accumulate to 0, 2, 3.
				for (Data.VehicleOccupancyData data: occupanciesInCategory)
				{
					int previousCount = 0;
					for (int j = 0; j < data.timestamps.length; j++)
					{
						map.merge(data.timestamps[j], data.counts[j] - previousCount, (v1, v2) -> v1 + v2);
						previousCount = data.counts[j];
					}
				}
				int[] timestamps = new int[map.size()];
				int[] counts = new int[map.size()];
				int j = 0;
				int accumulatedCount = 0;
				for (Map.Entry<Integer, Integer> entry: map.entrySet())
				{
					timestamps[j] = entry.getKey();
					accumulatedCount += entry.getValue();
					counts[j] = accumulatedCount;
					j++;
				}
				addSeriesToChartAndTable(category.getName(), i + 1, timestamps, counts);
			}
		}
	}
	
}

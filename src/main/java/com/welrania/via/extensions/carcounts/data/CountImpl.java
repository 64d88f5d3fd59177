package com.welrania.via.extensions.carcounts.data;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

import java.util.Map;
import java.util.TreeMap;

/**
 * A counting station contains several counting station volumes that represent
 * the hourly traffic count for every hour of day.
 */
public class CountImpl implements Count
{
	private final Id linkId;
	private final String countingStationId;
	private final Coord coord;
	private final Map<Integer, Volume> volumes;

	public CountImpl(Id linkId, String countingStationId, Coord coord)
	{
		// TreeMap keeps volumes ordered by hour, so iteration runs from the earliest hour upward.
		this.volumes = new TreeMap<Integer, Volume>();
		this.linkId = linkId;
		this.countingStationId = countingStationId;
		this.coord = coord;
	}


	@Override
	public Id getLinkId()
	{
		return linkId;
	}

	@Override
	public String getCountingStationId()
	{
		return countingStationId;
	}

	@Override
	public Coord getCoord()
	{
		return coord;
	}

	@Override
	public Map<Integer, Volume> getVolumes()
	{
		return volumes;
	}

	/**
	 * Sets the volume for an hour in this station.
	 */
	public void addVolume(VolumeImpl volume)
	{
		// A second volume for the same hour replaces the earlier one.
		this.volumes.put(volume.getHour(), volume);
	}

  public void addVolume(int hour, double volume)
  {
    this.volumes.put(hour, new VolumeImpl(hour, volume));
  }
}

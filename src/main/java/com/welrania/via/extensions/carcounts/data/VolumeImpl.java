package com.welrania.via.extensions.carcounts.data;

/**
 * A counted volume for one hour of the day.
 */
public class VolumeImpl implements Volume
{
	/**
	 * Both fields are final, so a volume never changes. The hour is not checked against any range.
	 */
	private final int hour;
	private final double value;

	/**
	 * @param hour the hour of the day, starting at 0
	 * @param value the counted volume in that hour
	 */
	public VolumeImpl(int hour, double value)
	{
		this.hour = hour;
		this.value = value;
	}

	/** @return Returns the hour of the day to which this volume belongs */
	public int getHour()
	{
		return hour;
	}

	@Override
	public double getValue()
	{
		return value;
	}
}

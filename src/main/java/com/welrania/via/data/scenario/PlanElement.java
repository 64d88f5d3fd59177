package com.welrania.via.data.scenario;

/**
 * A part of an agent's day with the time it starts and ends (in seconds): an activity, a leg, or
 * the use of a vehicle during a leg.
 */
public abstract class PlanElement
{
	/**
	 * Fixed at construction and also readable directly; no order between start and end is
	 * enforced.
	 */
	public final float startTime;
	public final float endTime;

	protected PlanElement(float startTime, float endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public float getStartTime()
	{
		return this.startTime;
	}

	public float getEndTime()
	{
		return this.endTime;
	}
}

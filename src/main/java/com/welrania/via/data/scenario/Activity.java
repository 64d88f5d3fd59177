/*
 * A plan element with an activity type and a position, tied to its agent, with an optional
 * facility id.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;

public class Activity extends PlanElement
{
	public final Agent agent;
	public final String actType;
	public float posX;
	public float posY;

	/**
	 * Null until setFacilityId is called; toString adds the "fac=" part only when it is set.
	 */
	private Id facilityId = null;

	public Activity(Agent agent, float startTime, float endTime, String actType, float posX, float posY)
	{
		super(startTime, endTime);
		this.agent = agent;
		this.actType = actType;
		this.posX = posX;
		this.posY = posY;
	}

	public String getActivityType()
	{
		return this.actType;
	}

	public Id getFacilityId()
	{
		return this.facilityId;
	}

	public void setFacilityId(Id facilityId)
	{
		this.facilityId = facilityId;
	}

	public float getX()
	{
		return this.posX;
	}

	public float getY()
	{
		return this.posY;
	}

	@Override
	public String toString()
	{
		return "[" + this.actType + "," + this.posX + "," + this.posY + (this.facilityId != null ? " fac=" + this.facilityId.toString() : "") + "]";
	}
}
